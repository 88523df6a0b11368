package driver

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import stubs.StandInScale
import java.io.IOException
import java.net.ServerSocket

class MertechPrintScalesDriverTest {
    private val scales = mutableListOf<StandInScale>()

    /**
     * Port 0 lets the system pick a free port, which tests read back through scale.port.
     */
    private fun scale(port: Int = 0, password: String = "1234") =
        StandInScale(port, password).also { scales += it; it.start() }

    private fun driverFor(port: Int, password: String = "1234") = MertechPrintScalesDriver().apply {
        setStringParam(ParamType.Ip, "127.0.0.1")
        setStringParam(ParamType.Port, port.toString())
        setStringParam(ParamType.AdminPassword, password)
        setIntParam(ParamType.ConnectTimeout, 4)
    }

    @AfterEach
    fun closeScales() = scales.forEach { it.close() }

    @Test
    fun mainShowsItsMessageOnlyWhenThePasswordIsTaken() {
        System.setProperty("scales.ip", "127.0.0.1")
        val refusing = scale(1111, "4321")
        main()
        assertEquals(emptyList<String>(), refusing.screen)
        refusing.close()

        val taking = scale(1111)
        main()
        assertEquals(listOf("Сообщение"), taking.screen)
    }

    @Test
    fun connectChecksThePasswordAndFailsWhereNoScaleAnswers() {
        val scale = scale()
        assertEquals(0, driverFor(scale.port).executeCommand(CommandType.CONNECT))
        assertNotEquals(0, driverFor(scale.port, "0000").executeCommand(CommandType.CONNECT))

        // The socket is closed at once, so nothing listens on this port; CONNECT must throw rather
        // than return a code.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertThrows(IOException::class.java) { driverFor(closedPort).executeCommand(CommandType.CONNECT) }
    }

    @Test
    fun messageReachesTheScreenOnlyAfterConnect() {
        val scale = scale()
        val driver = driverFor(scale.port)
        driver.setUTF8StringParam(ParamType.ScreenMessageTitle, "Касса")
        driver.setUTF8StringParam(ParamType.ScreenMessageText, "Закрыто")
        driver.setIntParam(ParamType.ScreenMessageDuration, 5)
        assertNotEquals(0, driver.executeCommand(CommandType.SHOW_MESSAGE_ON_SCREEN))
        assertEquals(emptyList<String>(), scale.screen)

        driver.executeCommand(CommandType.CONNECT)
        assertEquals(0, driver.executeCommand(CommandType.SHOW_MESSAGE_ON_SCREEN))
        assertEquals(listOf("Касса: Закрыто (5 s)"), scale.screen)
    }

    @Test
    fun otherCommandsCarryTheirParametersInTheirEncoding() {
        val scale = scale()
        val driver = driverFor(scale.port)
        driver.executeCommand(CommandType.CONNECT)
        driver.setStringParam(ParamType.ShopName, "Лавка")
        assertEquals(0, driver.executeCommand(CommandType.SET_NAME_SHOP))
        driver.setUTF8StringParam(ParamType.ShopName, "Лавка")
        assertEquals(0, driver.executeCommand(CommandType.SET_NAME_SHOP_UTF8))
        val shown = "Ip=127.0.0.1, Port=${scale.port}, AdminPassword=1234, ConnectTimeout=4, ShopName=Лавка"
        assertEquals(listOf("SET_NAME_SHOP $shown", "SET_NAME_SHOP_UTF8 $shown"), scale.screen)
    }
}
