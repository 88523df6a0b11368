package driver

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset

/** Returned by executeCommand for a command sent before CONNECT: nothing goes to the scales then. */
const val NOT_CONNECTED = -1

/**
 * Talks to the scales over TCP. Each command goes as its value, the number of parameters set so far,
 * then each parameter's value, byte count and bytes; the scales answer with one int, 0 for success.
 */
class MertechPrintScalesDriver {
    private val params = LinkedHashMap<ParamType, ByteArray>()
    private var socket: Socket? = null

    /** Single-byte windows-1251 text, as the older commands that have _UTF8 twins take it. */
    fun setStringParam(type: ParamType, value: String) {
        params[type] = value.toByteArray(WINDOWS_1251)
    }

    fun setUTF8StringParam(type: ParamType, value: String) {
        params[type] = value.toByteArray(Charsets.UTF_8)
    }

    fun setIntParam(type: ParamType, value: Int) = setStringParam(type, value.toString())

    @Throws(IOException::class)
    fun executeCommand(command: CommandType): Int {
        if (command == CommandType.CONNECT) {
            socket?.close()
            val timeout = (text(ParamType.ConnectTimeout)?.toInt() ?: 0) * 1000
            socket = Socket().apply {
                connect(InetSocketAddress(text(ParamType.Ip), text(ParamType.Port)!!.toInt()), timeout)
                soTimeout = timeout
            }
        }
        val connection = socket ?: return NOT_CONNECTED
        val out = DataOutputStream(connection.getOutputStream())
        out.writeInt(command.value)
        out.writeInt(params.size)
        for ((type, bytes) in params) {
            out.writeInt(type.value)
            out.writeInt(bytes.size)
            out.write(bytes)
        }
        out.flush()
        return DataInputStream(connection.getInputStream()).readInt()
    }

    private fun text(type: ParamType) = params[type]?.toString(WINDOWS_1251)

    private companion object {
        val WINDOWS_1251: Charset = Charset.forName("windows-1251")
    }
}

@Throws(IOException::class)
fun main() {
    val driver = MertechPrintScalesDriver()
    driver.setStringParam(ParamType.Ip, System.getProperty("scales.ip", "192.168.1.111"))
    driver.setStringParam(ParamType.Port, "1111")
    driver.setStringParam(ParamType.AdminPassword, "1234")
    driver.setIntParam(ParamType.ConnectTimeout, 4)

    // Zero from CONNECT is taken as success, and the screen message is sent only after that.
    val res = driver.executeCommand(CommandType.CONNECT)
    if (res == 0) {
        driver.setUTF8StringParam(ParamType.ScreenMessageText, "Сообщение")
        driver.executeCommand(CommandType.SHOW_MESSAGE_ON_SCREEN)
    }
}
