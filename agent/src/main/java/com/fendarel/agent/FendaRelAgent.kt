/*
 * Starts the agent from the command line. It reads the server root, port and host, then registers
 * one FileTransferHandler with a dispatcher. It serves that dispatcher over TCP until the process
 * stops, and a shutdown hook first closes the listening socket and then shuts the handler down.
 */
package com.fendarel.agent

import com.fendarel.agent.shared.handler.FileTransferHandler
import com.fendarel.agent.shared.rpc.RpcServiceDispatcher
import com.fendarel.agent.shared.rpc.RpcSocketServer

import java.io.File
import java.net.InetSocketAddress
import kotlin.system.exitProcess

const val DEFAULT_PORT: Int = 7450
const val DEFAULT_HOST: String = "127.0.0.1"

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: java -jar fendarel-agent.jar <server-root> [port] [host]")
        exitProcess(2)
    }
    val serverRoot = File(args[0])
    // A port argument that is not a number makes toInt throw NumberFormatException, which ends
    // startup before any socket is bound.
    val port = args.getOrNull(1)?.toInt() ?: DEFAULT_PORT
    val host = args.getOrNull(2) ?: DEFAULT_HOST
    val handler = FileTransferHandler(serverRoot, null)
    val dispatcher = RpcServiceDispatcher()
    handler.register(dispatcher)
    val server = RpcSocketServer(dispatcher, handler::onPeerDisconnect, InetSocketAddress(host, port))
    Runtime.getRuntime().addShutdownHook(
        Thread {
            // Closing the server socket makes the blocked accept in serve throw, so serve returns
            // and main ends.
            server.close()
            handler.shutdown()
        }
    )
    // localPort reports the port actually bound, which differs from the argument when port 0 asks
    // for any free port.
    println("FendaRel agent serving ${serverRoot.absolutePath} on $host:${server.serverSocket.localPort}")
    server.serve()
}
