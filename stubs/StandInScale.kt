/*
 * Stand-in for the label-printing scales, a device these machines lack; not a rebuild of it.
 * It reads the driver's frames, checks the admin password on CONNECT and shows what it is sent on its
 * "screen": standard output, kept in `screen` for tests. Run: StandInScaleKt [port, default 1111] [admin password, default 1234].
 */
package stubs

import driver.CommandType
import driver.ParamType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.Collections
import kotlin.concurrent.thread

const val WRONG_PASSWORD = 1
const val NOT_LOGGED_IN = 2
const val UNKNOWN_COMMAND = 3

class StandInScale(port: Int, private val password: String) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val screen: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    private val connections: MutableMap<Socket, Thread> = Collections.synchronizedMap(mutableMapOf<Socket, Thread>())
    private val acceptor = thread(start = false, isDaemon = true) {
        while (true) {
            val client = try { server.accept() } catch (e: IOException) { break }
            client.setSoLinger(true, 0)
            connections[client] = thread(isDaemon = true) { serve(client) }
        }
    }

    fun start(): Thread = acceptor.apply { start() }

    /** Stops listening and drops every connection, as a scale that is switched off; returns once the port is free. */
    override fun close() {
        server.close()
        acceptor.join()
        connections.forEach { (client, serving) -> client.close(); serving.join() }
    }

    private fun serve(client: Socket) = client.use {
        val input = DataInputStream(it.getInputStream())
        val out = DataOutputStream(it.getOutputStream())
        var loggedIn = false
        while (true) {
            val code = try { input.readInt() } catch (e: IOException) { return }
            val params = (1..input.readInt()).associate {
                val type = input.readInt()
                type to ByteArray(input.readInt()).also(input::readFully)
            }
            val command = CommandType.values().firstOrNull { c -> c.value == code }
            val charset = if (command == CommandType.SHOW_MESSAGE_ON_SCREEN || command?.name?.endsWith("_UTF8") == true)
                Charsets.UTF_8 else Charset.forName("windows-1251")
            fun text(type: ParamType) = params[type.value]?.toString(charset)
            val answer = when {
                command == CommandType.CONNECT -> {
                    loggedIn = text(ParamType.AdminPassword) == password
                    if (loggedIn) 0 else WRONG_PASSWORD
                }
                !loggedIn -> NOT_LOGGED_IN
                command == null -> UNKNOWN_COMMAND
                command == CommandType.SHOW_MESSAGE_ON_SCREEN -> show(
                    listOfNotNull(text(ParamType.ScreenMessageTitle), text(ParamType.ScreenMessageText)).joinToString(": ") +
                        (text(ParamType.ScreenMessageDuration)?.let { " ($it s)" } ?: ""))
                else -> show(command.name + params.entries.joinToString(", ", " ") { (type, bytes) ->
                    (ParamType.values().firstOrNull { p -> p.value == type }?.name ?: "$type") + "=" + bytes.toString(charset)
                })
            }
            out.writeInt(answer)
            out.flush()
        }
    }

    private fun show(line: String): Int {
        println(line)
        screen.add(line)
        return 0
    }
}

fun main(args: Array<String>) {
    StandInScale(args.getOrNull(0)?.toInt() ?: 1111, args.getOrElse(1) { "1234" }).start().join()
}
