/*
 * serve blocks its caller, accepting connections and handing each to its own daemon thread, so
 * open peers do not keep the JVM alive. Each connection gets a fresh random session id, and its
 * requests run strictly one after another through the shared dispatcher, each response flushed
 * before the next read. However the connection ends, the id is passed to onPeerDisconnect so
 * per-peer state can be dropped. Calling close makes serve return.
 */
package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.RpcRequest

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.runBlocking

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

// Serves a dispatcher over TCP: one peer a connection, varint-length-delimited RpcRequest in, RpcResponse out.
class RpcSocketServer(
    private val dispatcher: RpcServiceDispatcher,
    private val onPeerDisconnect: (String) -> Unit,
    address: InetSocketAddress
) : Closeable {
    /**
     * The socket is bound in the constructor, so the port is taken, and localPort is known, before
     * serve is called.
     */
    val serverSocket: ServerSocket = ServerSocket().apply { bind(address) }

    // Accepts peers until the server is closed.
    fun serve() {
        while (true) {
            val socket =
                try {
                    serverSocket.accept()
                } catch (_: SocketException) {
                    // accept throws SocketException once close has run; other I/O errors from
                    // accept propagate out of serve.
                    return
                }
            thread(isDaemon = true, name = "fendarel-rpc-peer") { servePeer(socket) }
        }
    }

    private fun servePeer(socket: Socket) {
        val sessionId = ProtocolUuid.toProto(ProtocolUuid.random())
        val context = RpcInvocationContext(sessionId)
        try {
            socket.use {
                val input = it.getInputStream().buffered()
                val output = it.getOutputStream().buffered()
                while (true) {
                    // parseDelimitedFrom returns null at a clean end of stream, which ends the
                    // loop normally.
                    val request = RpcRequest.parseDelimitedFrom(input) ?: break
                    // runBlocking waits for the response, so a connection never has two requests
                    // in flight.
                    runBlocking { dispatcher.dispatch(context, request) }.writeDelimitedTo(output)
                    // The output is buffered, so without this flush the peer would wait for a
                    // reply that sits in the buffer.
                    output.flush()
                }
            }
        } catch (exception: IOException) {
            logger.debug(exception) { "Connection of peer $sessionId ended" }
        } finally {
            // This runs on normal end, I/O failure and any other exception alike, so a peer's
            // transfers are always released.
            onPeerDisconnect(sessionId)
        }
    }

    override fun close() {
        serverSocket.close()
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
