package driver

import java.io.IOException

@Throws(IOException::class)
fun main() {
    val driver = MertechPrintScalesDriver()
    driver.setStringParam(ParamType.Ip, "192.168.1.111")
    driver.setStringParam(ParamType.Port, "1111")
    driver.setStringParam(ParamType.AdminPassword, "1234")
    driver.setIntParam(ParamType.ConnectTimeout, 4)

    // Zero from CONNECT is taken as success, and the screen message is sent only after that.
    val res = driver.executeCommand(CommandType.CONNECT)
    if (res == 0) {
        driver.setUTF8StringParam(ParamType.ScreenMessageText, "Сообщение")
        driver.executeCommand(CommandType.SHOW_MESSAGE_ON_SCREEN)
    }
    val g = 0
}
