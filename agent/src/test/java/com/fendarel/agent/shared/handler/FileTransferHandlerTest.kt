/*
 * Exercises FileTransferHandler through RpcServiceDispatcher exactly as a peer would, only without
 * a socket. Each test builds handlers over a fresh temporary root and sends protobuf requests as a
 * fixed peer id. It then checks either the parsed reply or the status code a refusal maps to.
 * Besides the stored bytes, the tests count temporary files in the root to check that cancels,
 * failures and disconnects clean them up.
 */
package com.fendarel.agent.shared.handler

import com.fendarel.agent.CHUNK
import com.fendarel.agent.hash
import com.fendarel.agent.locator
import com.fendarel.agent.proto.FsDownloadBeginParams
import com.fendarel.agent.proto.FsDownloadBeginResult
import com.fendarel.agent.proto.FsDownloadChunkParams
import com.fendarel.agent.proto.FsDownloadChunkResult
import com.fendarel.agent.proto.FsLocator
import com.fendarel.agent.proto.FsRemoteUploadParams
import com.fendarel.agent.proto.FsRemoteUploadResult
import com.fendarel.agent.proto.FsUploadBeginParams
import com.fendarel.agent.proto.FsUploadBeginResult
import com.fendarel.agent.proto.FsUploadCancelParams
import com.fendarel.agent.proto.FsUploadChunkParams
import com.fendarel.agent.proto.FsUploadChunkResult
import com.fendarel.agent.proto.FsUploadFinishParams
import com.fendarel.agent.proto.FsUploadFinishResult
import com.fendarel.agent.proto.OperationOutcome
import com.fendarel.agent.proto.RpcAction
import com.fendarel.agent.proto.RpcRequest
import com.fendarel.agent.proto.RpcResponse
import com.fendarel.agent.proto.RpcStatus
import com.fendarel.agent.proto.TransferServiceRpc
import com.fendarel.agent.proto.Uuid
import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shadow.protobuf.MessageLite
import com.fendarel.agent.shadow.protobuf.Parser
import com.fendarel.agent.shared.auth.AuthorizationEvaluator
import com.fendarel.agent.shared.auth.FileAccessRule
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServiceDispatcher
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.function.Function
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileTransferHandlerTest {
    /**
     * JUnit creates a new directory for each test, so files and temp files never carry over
     * between tests.
     */
    @TempDir
    lateinit var root: File

    /**
     * All handlers in a test register with this one dispatcher.
     */
    private val dispatcher = RpcServiceDispatcher()
    /**
     * Every handler built is kept so that all of them are shut down after the test.
     */
    private val handlers = mutableListOf<FileTransferHandler>()

    @AfterEach
    fun shutdown() {
        handlers.forEach { it.shutdown() }
    }

    @Test
    fun `chunked upload stores the bytes and refuses bad chunks, existing targets and paths outside the root`() {
        serve()
        // 2 * 8192 + 100 = 16484 bytes, which makes three chunks: two full ones and a last one of
        // 100 bytes.
        val data = Random.nextBytes(2 * CHUNK + 100)
        val uploadId = beginUpload(locator("a.bin"), data.size).uploadId
        // Chunk 0's data carries the digest of a different byte, so the handler is expected to
        // reject it as an invalid argument.
        val badChecksum = call("UploadChunk", chunkParams(uploadId, data, 0).setChecksum(hash(byteArrayOf(1))).build())
        assertEquals(RpcStatus.RPC_STATUS_INVALID_ARGUMENT, badChecksum.status)
        sendChunk(uploadId, data, 0)
        // After chunks 0 and 2 arrive, the reply points at chunk 1 as the next one still missing.
        assertEquals(1, sendChunk(uploadId, data, 2).nextIndex)
        sendChunk(uploadId, data, 1)
        assertTrue(finish(uploadId).result.success)
        assertContentEquals(data, File(root, "a.bin").readBytes())

        // Beginning a second upload to the file just written is expected to fail as an I/O error
        // rather than overwrite it.
        assertEquals(RpcStatus.RPC_STATUS_IO_ERROR, call("UploadBegin", beginParams(locator("a.bin"), 1)).status)
        // "x/../../out.bin" normalizes to the root's parent, so PathSecurity throws
        // SecurityException, which maps to PERMISSION_DENIED.
        assertEquals(RpcStatus.RPC_STATUS_PERMISSION_DENIED, call("UploadBegin", beginParams(locator("x/../../out.bin"), 1)).status)
        assertFalse(File(root.parentFile, "out.bin").exists())
    }

    @Test
    fun `cancel removes the upload's temp file`() {
        serve()
        val uploadId = beginUpload(locator("b.bin"), 10).uploadId
        // Each begun upload is expected to hold exactly one "fendarel-upload-" temp file in the
        // root.
        assertEquals(1, tempFiles().size)
        ok(OperationOutcome.parser(), call("UploadCancel", FsUploadCancelParams.newBuilder().setUploadId(uploadId).build()))
        assertEquals(0, tempFiles().size)
    }

    @Test
    fun `download serves chunks by index and by aligned offset`() {
        serve()
        val data = Random.nextBytes(2 * CHUNK + 100)
        File(root, "d.bin").writeBytes(data)
        val begin = beginDownload(locator("d.bin"))
        // 16484 bytes in 8192-byte chunks round up to 3 chunks.
        assertEquals(3, begin.totalChunks)
        // Index 1 covers bytes 8192 to 16383.
        val second = downloadChunk(begin.downloadId) { setIndex(1) }
        assertContentEquals(data.copyOfRange(CHUNK, 2 * CHUNK), second.data.toByteArray())
        assertEquals(hash(second.data.toByteArray()), second.checksum)
        // Offset 16384 is 2 * CHUNK, so it selects chunk 2, the 100-byte tail, which is marked
        // complete.
        val last = downloadChunk(begin.downloadId) { setOffset(2L * CHUNK) }
        assertContentEquals(data.copyOfRange(2 * CHUNK, data.size), last.data.toByteArray())
        assertEquals(hash(last.data.toByteArray()), last.checksum)
        assertTrue(last.complete)
        // Offset 1 is not a multiple of the chunk size, so it is expected to be refused as an
        // invalid argument.
        val misaligned = call("DownloadChunk", FsDownloadChunkParams.newBuilder().setDownloadId(begin.downloadId).setOffset(1L).build())
        assertEquals(RpcStatus.RPC_STATUS_INVALID_ARGUMENT, misaligned.status)
    }

    @Test
    fun `zip entries are downloaded from and uploaded into the archive`() {
        serve()
        val archive = zip("pack.zip", "docs/readme.txt", "inside")
        val begin = beginDownload(locator("pack.zip", "docs/readme.txt"))
        // The 6-byte entry fits in chunk 0.
        assertEquals("inside", String(downloadChunk(begin.downloadId) { setIndex(0) }.data.toByteArray()))

        val added = "added entry".toByteArray()
        val uploadId = beginUpload(locator("pack.zip", "docs/new.txt"), added.size).uploadId
        sendChunk(uploadId, added, 0)
        assertTrue(finish(uploadId).result.success)
        // The entry can be read back with ZipFile because finishing the upload closed the
        // archive's file system, which wrote it to disk.
        ZipFile(archive).use { assertContentEquals(added, it.getInputStream(it.getEntry("docs/new.txt")).readBytes()) }
    }

    @Test
    fun `remote upload fetches the URL, verifies checksums and enforces the size limit`() {
        serve()
        val body = Random.nextBytes(5000)
        // Port 0 lets the OS pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/") { exchange ->
            val streamed = exchange.requestURI.path.endsWith("streamed.bin")
            // A response length of 0 makes the JDK server send the body chunked with no
            // Content-Length, so streamed.bin announces no size.
            exchange.sendResponseHeaders(200, if (streamed) 0L else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/files/"
            fun remote(name: String, configure: FsRemoteUploadParams.Builder.() -> Unit = {}): RpcResponse =
                call(
                    "RemoteUpload",
                    FsRemoteUploadParams.newBuilder().setDestinationLocator(locator("in")).setUrl(base + name)
                        .apply(configure).build()
                )

            // The escaped URL name is expected to be decoded into the file name, and the
            // lower-case "sha256" spelling to be accepted.
            val first = ok(FsRemoteUploadResult.parser(), remote("data%20one.bin") {
                setChecksum(hash(body)).setChecksumAlgorithm("sha256")
            })
            assertEquals("data one.bin", first.fileName)
            assertEquals(hash(body), first.checksum)
            assertContentEquals(body, File(root, "in/data one.bin").readBytes())
            ok(FsRemoteUploadResult.parser(), remote("two.bin") {
                setChecksum(hash(body, "SHA-512")).setChecksumAlgorithm("SHA-512")
            })
            assertContentEquals(body, File(root, "in/two.bin").readBytes())

            // The checksum is SHA-256 but is declared as sha512, so it cannot match and the
            // request is refused as an invalid argument.
            assertEquals(RpcStatus.RPC_STATUS_INVALID_ARGUMENT, remote("three.bin") {
                setChecksum(hash(body)).setChecksumAlgorithm("sha512")
            }.status)
            // two.bin already exists under "in", so a second fetch is expected to fail as an I/O
            // error.
            assertEquals(RpcStatus.RPC_STATUS_IO_ERROR, remote("two.bin").status)
            // The 5000-byte body is larger than maxSize 100, as the server's Content-Length shows.
            assertEquals(RpcStatus.RPC_STATUS_INVALID_ARGUMENT, remote("big.bin") { setMaxSize(100L) }.status)
            // Without a Content-Length the request is still refused, so the limit cannot rest on
            // the header alone.
            assertEquals(RpcStatus.RPC_STATUS_INVALID_ARGUMENT, remote("streamed.bin") { setMaxSize(100L) }.status)
            assertEquals(setOf("data one.bin", "two.bin"), File(root, "in").list()!!.toSet())
            assertEquals(0, tempFiles().size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `authorization rules refuse paths and sizes they do not cover`() {
        // Rules hold absolute prefixes, so the prefix is built from the absolute root.
        val open = File(root, "open").absolutePath
        // The only rule allows UPLOAD_BEGIN under "open" up to 100 bytes, and the same evaluator
        // serves every peer.
        serve(AuthorizationEvaluator(listOf(FileAccessRule(RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN, open, 100L))))
        assertEquals(RpcStatus.RPC_STATUS_PERMISSION_DENIED, call("UploadBegin", beginParams(locator("secret.bin"), 10)).status)
        assertEquals(RpcStatus.RPC_STATUS_PERMISSION_DENIED, call("UploadBegin", beginParams(locator("open/big.bin"), 101)).status)
        // "opener/a.bin" starts with the same characters as "open", but covers requires an exact
        // match or "open/" followed by more, so it is denied.
        assertEquals(RpcStatus.RPC_STATUS_PERMISSION_DENIED, call("UploadBegin", beginParams(locator("opener/a.bin"), 1)).status)
        // Exactly 100 bytes passes, because the limit is inclusive.
        ok(FsUploadBeginResult.parser(), call("UploadBegin", beginParams(locator("open/small.bin"), 100)))
        File(root, "open/readable.txt").apply { parentFile.mkdirs() }.writeText("no")
        // No rule names the DOWNLOAD_BEGIN action, so reading under "open" is denied even though
        // uploads there are allowed.
        assertEquals(RpcStatus.RPC_STATUS_PERMISSION_DENIED, call("DownloadBegin", downloadParams(locator("open/readable.txt"))).status)
    }

    @Test
    fun `a peer's disconnect drops its transfers, and a new handler clears stale temp files`() {
        val handler = serve()
        val other = UUID.randomUUID().toString()
        zip("pack.zip", "entry.txt", "zipped")
        beginUpload(locator("mine.bin"), 10)
        beginDownload(locator("pack.zip", "entry.txt"))
        // The same handler now holds transfers for two peers, one of them keyed by a second id.
        beginUpload(locator("theirs.bin"), 10, other)
        // The two uploads each hold one temp file, and the archive entry download holds one
        // extracted copy.
        assertEquals(2, tempFiles().size)
        assertEquals(1, tempFiles("fendarel-entry-").size)

        // Called directly, as RpcSocketServer does when a connection ends.
        handler.onPeerDisconnect(PEER)
        // Sessions are keyed by the peer id parsed as a UUID, so only the other peer's key
        // remains.
        assertEquals(setOf(UUID.fromString(other)), handler.sessionsByPeer.keys)
        // Only the disconnected peer's upload temp file is gone; the other peer's stays.
        assertEquals(1, tempFiles().size)
        assertEquals(0, tempFiles("fendarel-entry-").size)

        File(root, "fendarel-upload-stale.tmp").writeText("left over")
        // A second handler on the same root must remove both the stale file and the other peer's
        // leftover temp file, so the count drops from 2 to 0.
        serve()
        assertEquals(0, tempFiles().size)
    }

    /**
     * With no evaluator the handler gets null; otherwise it gets a Function that returns the same
     * evaluator whatever it is given.
     */
    private fun serve(evaluator: AuthorizationEvaluator? = null): FileTransferHandler =
        FileTransferHandler(root, evaluator?.let { Function { _ -> it } }).also {
            handlers += it
            it.register(dispatcher)
        }

    /**
     * dispatch turns failures into statuses, so callers assert on the response instead of catching
     * exceptions. The peer string becomes the session id.
     */
    private fun call(method: String, payload: MessageLite, peer: String = PEER): RpcResponse =
        runBlocking {
            dispatcher.dispatch(
                RpcInvocationContext(peer),
                RpcRequest.newBuilder().setService(TransferServiceRpc.SERVICE_NAME).setMethod(method)
                    .setPayload(payload.toByteString()).build()
            )
        }

    private fun <T> ok(parser: Parser<T>, response: RpcResponse): T {
        // The error message is passed to the assertion, so a failed call shows why it failed.
        assertEquals(RpcStatus.RPC_STATUS_OK, response.status, response.errorMessage)
        return parser.parseFrom(response.payload)
    }

    private fun beginParams(locator: FsLocator, size: Int): FsUploadBeginParams =
        FsUploadBeginParams.newBuilder().setLocator(locator).setSize(size.toLong()).setPreferredChunkSize(CHUNK).build()

    private fun beginUpload(locator: FsLocator, size: Int, peer: String = PEER): FsUploadBeginResult =
        ok(FsUploadBeginResult.parser(), call("UploadBegin", beginParams(locator, size), peer))

    /**
     * It returns a builder so that a test can override the checksum. For example, index 2 of 16484
     * bytes slices 16384 to 16484, 100 bytes.
     */
    private fun chunkParams(uploadId: Uuid, data: ByteArray, index: Int): FsUploadChunkParams.Builder {
        val bytes = data.copyOfRange(index * CHUNK, minOf(data.size, (index + 1) * CHUNK))
        return FsUploadChunkParams.newBuilder().setUploadId(uploadId).setIndex(index)
            .setData(ByteString.copyFrom(bytes)).setChecksum(hash(bytes))
    }

    private fun sendChunk(uploadId: Uuid, data: ByteArray, index: Int): FsUploadChunkResult =
        ok(FsUploadChunkResult.parser(), call("UploadChunk", chunkParams(uploadId, data, index).build()))

    private fun finish(uploadId: Uuid): FsUploadFinishResult =
        ok(FsUploadFinishResult.parser(), call("UploadFinish", FsUploadFinishParams.newBuilder().setUploadId(uploadId).build()))

    private fun downloadParams(locator: FsLocator): FsDownloadBeginParams =
        FsDownloadBeginParams.newBuilder().setLocator(locator).setPreferredChunkSize(CHUNK).build()

    private fun beginDownload(locator: FsLocator): FsDownloadBeginResult =
        ok(FsDownloadBeginResult.parser(), call("DownloadBegin", downloadParams(locator)))

    /**
     * The configure block chooses between addressing a chunk by index and by offset.
     */
    private fun downloadChunk(downloadId: Uuid, configure: FsDownloadChunkParams.Builder.() -> Unit): FsDownloadChunkResult =
        ok(
            FsDownloadChunkResult.parser(),
            call("DownloadChunk", FsDownloadChunkParams.newBuilder().setDownloadId(downloadId).apply(configure).build())
        )

    /**
     * Closing the stream through use writes the zip's central directory, so the archive is
     * complete before the handler opens it.
     */
    private fun zip(name: String, entry: String, content: String): File =
        File(root, name).also { archive ->
            ZipOutputStream(archive.outputStream()).use {
                it.putNextEntry(ZipEntry(entry))
                it.write(content.toByteArray())
            }
        }

    /**
     * Only the root's top level is listed, matched by name prefix; the default prefix counts
     * upload temp files.
     */
    private fun tempFiles(prefix: String = "fendarel-upload-"): List<File> =
        root.listFiles { file -> file.name.startsWith(prefix) }!!.toList()

    companion object {
        // Set once when the class loads, so every test uses the same id. It is a UUID string
        // because sessions are keyed by UUID.
        val PEER: String = UUID.randomUUID().toString()
    }
}
