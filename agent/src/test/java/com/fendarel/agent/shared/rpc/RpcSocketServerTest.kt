/*
 * Runs a full file round trip through RpcSocketServer over a real loopback TCP socket. A
 * FileTransferHandler registers its methods on an RpcServiceDispatcher, and the server runs on a
 * background thread. The client writes length-delimited RpcRequest messages and reads RpcResponse
 * messages in lockstep. The file is uploaded in two chunks, downloaded back and compared byte for
 * byte. After the socket closes, the test polls the handler's per-peer session map until the
 * server's disconnect callback has emptied it.
 */
package com.fendarel.agent.shared.rpc

import com.fendarel.agent.CHUNK
import com.fendarel.agent.hash
import com.fendarel.agent.locator
import com.fendarel.agent.proto.FsDownloadBeginParams
import com.fendarel.agent.proto.FsDownloadBeginResult
import com.fendarel.agent.proto.FsDownloadChunkParams
import com.fendarel.agent.proto.FsDownloadChunkResult
import com.fendarel.agent.proto.FsUploadBeginParams
import com.fendarel.agent.proto.FsUploadBeginResult
import com.fendarel.agent.proto.FsUploadChunkParams
import com.fendarel.agent.proto.FsUploadFinishParams
import com.fendarel.agent.proto.FsUploadFinishResult
import com.fendarel.agent.proto.RpcRequest
import com.fendarel.agent.proto.RpcResponse
import com.fendarel.agent.proto.RpcStatus
import com.fendarel.agent.proto.TransferServiceRpc
import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shadow.protobuf.MessageLite
import com.fendarel.agent.shared.handler.FileTransferHandler
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RpcSocketServerTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `a TCP peer uploads and downloads a file, and its sessions end with its connection`() {
        val handler = FileTransferHandler(root, null)
        val dispatcher = RpcServiceDispatcher()
        handler.register(dispatcher)
        // Port 0 lets the OS pick a free port, which the client reads back from
        // serverSocket.localPort. handler::onPeerDisconnect is the hook that must clear
        // sessionsByPeer when the connection ends.
        val server = RpcSocketServer(dispatcher, handler::onPeerDisconnect, InetSocketAddress("127.0.0.1", 0))
        thread { server.serve() }
        try {
            // CHUNK + 500 bytes yields exactly two chunks: one full chunk and a 500-byte tail.
            val data = Random.nextBytes(CHUNK + 500)
            Socket("127.0.0.1", server.serverSocket.localPort).use { socket ->
                var callId = 0L
                // Each call writes one request and then blocks for its response, so calls never
                // overlap on the stream. The response must echo the incremented callId and report
                // OK; on failure, the server's error message becomes the assertion text.
                fun call(method: String, payload: MessageLite): ByteString {
                    RpcRequest.newBuilder().setCallId(++callId).setService(TransferServiceRpc.SERVICE_NAME)
                        .setMethod(method).setPayload(payload.toByteString()).build()
                        .writeDelimitedTo(socket.getOutputStream())
                    val response = RpcResponse.parseDelimitedFrom(socket.getInputStream())
                    assertEquals(RpcStatus.RPC_STATUS_OK, response.status, response.errorMessage)
                    assertEquals(callId, response.callId)
                    return response.payload
                }

                val upload = FsUploadBeginResult.parseFrom(call("UploadBegin",
                    FsUploadBeginParams.newBuilder().setLocator(locator("sent.bin")).setSize(data.size.toLong())
                        .setPreferredChunkSize(CHUNK).build()))
                for (index in 0..1) {
                    // For index 1 the range runs from CHUNK to CHUNK + 500, because minOf clamps
                    // the end to data.size.
                    val bytes = data.copyOfRange(index * CHUNK, minOf(data.size, (index + 1) * CHUNK))
                    call("UploadChunk", FsUploadChunkParams.newBuilder().setUploadId(upload.uploadId).setIndex(index)
                        .setData(ByteString.copyFrom(bytes)).setChecksum(hash(bytes)).build())
                }
                val finished = FsUploadFinishResult.parseFrom(call("UploadFinish",
                    FsUploadFinishParams.newBuilder().setUploadId(upload.uploadId).build()))
                assertTrue(finished.result.success)

                val download = FsDownloadBeginResult.parseFrom(call("DownloadBegin",
                    FsDownloadBeginParams.newBuilder().setLocator(locator("sent.bin")).setPreferredChunkSize(CHUNK).build()))
                val received = ByteArrayOutputStream()
                for (index in 0..<download.totalChunks) {
                    received.write(FsDownloadChunkResult.parseFrom(call("DownloadChunk",
                        FsDownloadChunkParams.newBuilder().setDownloadId(download.downloadId).setIndex(index).build()))
                        .data.toByteArray())
                }
                assertContentEquals(data, received.toByteArray())
                // While the socket is still open, the peer's sessions are held under a single map
                // entry.
                assertEquals(1, handler.sessionsByPeer.size)
            }
            // Disconnect cleanup runs on the server side after the socket closes, so the test
            // polls for up to five seconds in 20 ms steps instead of asserting at once.
            val deadline = System.currentTimeMillis() + 5_000
            while (handler.sessionsByPeer.isNotEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            assertTrue(handler.sessionsByPeer.isEmpty())
        } finally {
            // These calls sit in finally so that the server and handler are shut down even when an
            // assertion fails.
            server.close()
            handler.shutdown()
        }
    }
}
