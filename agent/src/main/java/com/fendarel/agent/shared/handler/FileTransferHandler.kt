/*
 * Serves a chunked file-transfer RPC service in which peers open upload or download sessions under
 * serverRoot, move data in fixed-size chunks that carry SHA-256 checksums, and then finish, cancel
 * or leave them to expire; a separate call fetches a file over HTTP into a directory. Each begin
 * call resolves the locator under serverRoot, checks the peer's authorization and byte limit,
 * stores a session under a fresh UUID in uploads or downloads, and records that id under the peer
 * in sessionsByPeer. Chunk, finish and cancel calls look the session up, refuse callers that do
 * not own it, and most of them re-check authorization. Sessions leave the maps through finish,
 * cancel, onPeerDisconnect, shutdown, or the cleaner task, which runs once a minute and drops
 * sessions idle for more than five minutes.
 */
package com.fendarel.agent.shared.handler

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
import com.fendarel.agent.proto.TransferServiceRpc
import com.fendarel.agent.proto.Uuid
import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shared.auth.AuthorizationEvaluator
import com.fendarel.agent.shared.proto.ProtoMetadata
import com.fendarel.agent.shared.rpc.ProtocolUuid
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServerCalls
import com.fendarel.agent.shared.rpc.RpcServiceDispatcher
import com.fendarel.agent.shared.util.FendaRelShutdowns
import com.fendarel.agent.shared.util.FendaRelThreads
import com.fendarel.agent.shared.util.FileAccessAction
import com.fendarel.agent.shared.util.FileAccessController
import com.fendarel.agent.shared.util.FileUtils
import com.fendarel.agent.shared.util.FsLocatorIO
import com.fendarel.agent.shared.util.PathSecurity

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.function.Function
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Construction deletes leftover upload temp files from tempDirectory and starts the cleaner
 * thread, so each instance owns one scheduled executor that shutdown must stop. A null
 * authorizationResolver is replaced by one that returns an AuthorizationEvaluator built with null
 * for every session id.
 */
class FileTransferHandler(
    val serverRoot: File,
    authorizationResolver: Function<String, AuthorizationEvaluator>?
) : TransferServiceRpc.TransferServiceImplBase() {
    /**
     * A serverRoot whose path is exactly "*" puts temp files in the JVM temp directory. Any other
     * root holds upload and remote-upload temp files itself, and the startup sweep scans it.
     */
    val tempDirectory: File = if ("*" == serverRoot.path) File(System.getProperty("java.io.tmpdir")) else serverRoot
    /**
     * Both maps are keyed by transfer id and are concurrent because the cleaner thread removes
     * entries while RPC handlers read and add them.
     */
    internal val uploads: MutableMap<UUID, UploadSession> = ConcurrentHashMap()
    internal val downloads: MutableMap<UUID, DownloadSession> = ConcurrentHashMap()
    /**
     * Maps a peer session UUID to the ids of its open uploads and downloads so that
     * onPeerDisconnect can drop them all. untrackSession removes only ids, so a peer's key stays
     * with a possibly empty set until onPeerDisconnect or shutdown.
     */
    val sessionsByPeer: MutableMap<UUID, MutableSet<UUID>> = ConcurrentHashMap()
    val authorizationResolver: Function<String, AuthorizationEvaluator> =
        authorizationResolver ?: Function { AuthorizationEvaluator(null) }

    /**
     * Kotlin runs initializers in declaration order, so tempDirectory is already set here and the
     * cleaner has not started yet.
     */
    init {
        cleanupAbandonedTempFiles()
    }

    val cleaner: ScheduledExecutorService = FendaRelThreads.newSingleThreadScheduledExecutor("fendarel-transfer-cleaner")
    /**
     * The first sweep runs one minute after construction and later sweeps run every minute on the
     * single cleaner thread; by ScheduledExecutorService rules, a sweep that throws suppresses all
     * later runs.
     */
    val cleanerTask: ScheduledFuture<*> =
        cleaner.scheduleAtFixedRate({ this.expireSessions() }, 1L, 1L, TimeUnit.MINUTES)

    fun register(dispatcher: RpcServiceDispatcher) {
        dispatcher.registerService(this)
    }

    override suspend fun uploadBegin(
        context: RpcInvocationContext,
        request: FsUploadBeginParams
    ): FsUploadBeginResult {
        // Each RPC override runs its private handler inside RpcServerCalls.unary and passes the
        // caller's session id from the context, which the handlers use for ownership and
        // authorization checks.
        return RpcServerCalls.unary { handleUploadBegin(context.sessionId(), request) }
    }

    override suspend fun uploadChunk(
        context: RpcInvocationContext,
        request: FsUploadChunkParams
    ): FsUploadChunkResult {
        return RpcServerCalls.unary { handleUploadChunk(context.sessionId(), request) }
    }

    override suspend fun uploadFinish(
        context: RpcInvocationContext,
        request: FsUploadFinishParams
    ): FsUploadFinishResult {
        return RpcServerCalls.unary { handleUploadFinish(context.sessionId(), request) }
    }

    override suspend fun uploadCancel(
        context: RpcInvocationContext,
        request: FsUploadCancelParams
    ): OperationOutcome {
        return RpcServerCalls.unary { handleUploadCancel(context.sessionId(), request) }
    }

    override suspend fun downloadBegin(
        context: RpcInvocationContext,
        request: FsDownloadBeginParams
    ): FsDownloadBeginResult {
        return RpcServerCalls.unary { handleDownloadBegin(context.sessionId(), request) }
    }

    override suspend fun downloadChunk(
        context: RpcInvocationContext,
        request: FsDownloadChunkParams
    ): FsDownloadChunkResult {
        return RpcServerCalls.unary { handleDownloadChunk(context.sessionId(), request) }
    }

    override suspend fun remoteUpload(
        context: RpcInvocationContext,
        request: FsRemoteUploadParams
    ): FsRemoteUploadResult {
        return RpcServerCalls.unary { handleRemoteUpload(context.sessionId(), request) }
    }

    fun shutdown() {
        // cancel(false) prevents further sweeps without interrupting one already running; the
        // executor itself is then handed to FendaRelShutdowns.
        cleanerTask.cancel(false)
        FendaRelShutdowns.shutdownExecutorNow(
            logger,
            cleaner,
            "fendarel file transfer cleaner"
        )
        // Every open session is cleaned up before the maps are cleared: uploads lose their temp
        // files, downloads close their materialized file, and no target file is written.
        for (upload in uploads.values) {
            upload.cleanup()
        }
        for (download in downloads.values) {
            download.cleanup()
        }
        uploads.clear()
        downloads.clear()
        sessionsByPeer.clear()
    }

    fun onPeerDisconnect(sessionId: String?) {
        // An id that does not parse, or a peer with no tracked transfers, returns without doing
        // anything.
        val sessionUuid = ProtocolUuid.parseOrNull(sessionId) ?: return
        val ids = sessionsByPeer.remove(sessionUuid) ?: return
        // Each tracked id is tried against both maps because the peer's set mixes upload and
        // download ids.
        for (id in ids) {
            uploads.remove(id)?.cleanup()
            downloads.remove(id)?.cleanup()
        }
    }

    /**
     * Validates and authorizes the target before creating anything on disk, so a rejected request
     * leaves no temp file or session behind. Example: size 100000 with no preferred chunk size
     * gives chunkSize 49152, and UploadSession then computes expectedChunkCount as
     * ceil(100000/49152) = 3.
     */
    private fun handleUploadBegin(
        sessionId: String,
        params: FsUploadBeginParams
    ): FsUploadBeginResult {
        val sessionUuid = ProtocolUuid.parseRequired(sessionId, "peer session id")
        // A size of zero is accepted and yields an upload with zero expected chunks.
        require(params.size >= 0L) { "Upload size must be non-negative" }
        val locator = requireLocator(params.hasLocator(), params.locator, "locator")
        // Authorization and the size limit are judged on the locator's outer path resolved under
        // serverRoot. The session also keeps this file as authorizationFile for the re-checks done
        // on later calls.
        val targetAccess = PathSecurity.resolveSecure(serverRoot, FsLocatorIO.outerPath(locator))
        requireAllowed(sessionId, targetAccess, RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN)
        // Here the declared size is checked, not the bytes received; requireUploadSessionAccess
        // compares that same declared size against the limit again on every chunk and on finish.
        requireWithinMaxBytes(sessionId, targetAccess, FileAccessAction.UPLOAD, params.size)
        // Overwrite counts only when the field is present and true.
        val overwrite = params.hasOverwrite() && params.overwrite
        // Without overwrite, an existing target fails the begin call before any temp file is
        // created.
        if (!overwrite && FsLocatorIO.exists(serverRoot, locator, tempDirectory)) {
            throw IOException("Target already exists: " + FsLocatorIO.displayLocator(locator))
        }
        val chunkSize = chooseChunkSize(if (params.hasPreferredChunkSize()) params.preferredChunkSize else 0)
        // The temp file uses the prefix and suffix that cleanupAbandonedTempFiles sweeps at
        // startup; chunks are later written into it at their own offsets.
        val tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, tempDirectory)
        val uploadId = ProtocolUuid.random()
        uploads[uploadId] =
            UploadSession(
                targetAccess,
                locator,
                tempFile,
                params.size,
                chunkSize,
                overwrite,
                sessionUuid
            )
        trackSession(sessionUuid, uploadId)
        // receivedBytes 0 tells the client to start at chunk 0, and chunkSize is the clamped
        // value, which may differ from the size the client asked for.
        return FsUploadBeginResult.newBuilder()
            .setUploadId(ProtocolUuid.toMessage(uploadId))
            .setChunkSize(chunkSize)
            .setReceivedBytes(0L)
            .setResumable(true)
            .build()
    }

    /**
     * Writes one chunk into the temp file at index*chunkSize after checks on ownership,
     * authorization, length and checksum. It returns progress so a client can resume at the lowest
     * missing chunk.
     */
    private fun handleUploadChunk(
        sessionId: String,
        params: FsUploadChunkParams
    ): FsUploadChunkResult {
        val session = requireOwnedUploadSession(sessionId, params.uploadId)
        requireUploadSessionAccess(session)
        // The activity time is stamped before validation, so even a rejected chunk keeps the
        // session from expiring.
        session.lastActivity = System.currentTimeMillis()
        val bytes = params.data.toByteArray()
        validateUploadChunk(session, params, bytes.size)
        // A blank checksum is refused rather than skipped; the hex SHA-256 digest is compared
        // without regard to case.
        require(!params.checksum.isBlank()) { "Upload chunk checksum is required" }
        val actualChecksum = FileUtils.computeHash(bytes, CHUNK_CHECKSUM_ALGORITHM)
        require(actualChecksum.equals(params.checksum, true)) { "Upload chunk checksum mismatch" }
        // A new RandomAccessFile for each chunk lets chunks arrive in any order or be resent; a
        // repeated index overwrites the same bytes. Example: index 2 with chunkSize 49152 writes
        // at offset 98304.
        RandomAccessFile(session.tempFile, "rw").use { raf ->
            raf.seek(params.index.toLong() * session.chunkSize)
            raf.write(bytes)
        }
        // The index is recorded only after the write succeeds, so a failed write leaves the chunk
        // missing; receivedChunks is a set, so a resent index adds nothing.
        session.receivedChunks.add(params.index)
        // nextIndex is the lowest missing index, or expectedChunkCount once every chunk is in.
        // nextOffset is that index times chunkSize, for example 3*49152 = 147456 for a finished
        // three-chunk upload.
        return FsUploadChunkResult.newBuilder()
            .setReceived(session.receivedChunks.size)
            .setReceivedBytes(session.receivedBytes())
            .setNextIndex(session.nextMissingChunkIndex())
            .setNextOffset(session.nextMissingChunkIndex().toLong() * session.chunkSize)
            .build()
    }

    /**
     * Ownership and access are checked first, and then the session is removed before the data is
     * validated, so each upload id can be finished only once. Whether validation passes or fails,
     * the id is gone afterwards and the client must begin again.
     */
    private fun handleUploadFinish(
        sessionId: String,
        params: FsUploadFinishParams
    ): FsUploadFinishResult {
        val uploadId = parseTransferId(params.uploadId, "upload id")
        val session = requireOwnedUploadSession(sessionId, params.uploadId)
        requireUploadSessionAccess(session)
        uploads.remove(uploadId)
        untrackSession(session.peerId, uploadId)
        try {
            // Both checks are needed: the count confirms that every index arrived, and the length
            // compares the temp file with the size declared at begin.
            val complete = session.receivedChunks.size == session.expectedChunkCount
            val sizeMatches = session.tempFile.length() == session.expectedSize
            val success = complete && sizeMatches
            if (success) {
                // replacePath receives the overwrite flag chosen at begin; deleteIfExists then
                // removes the temp file if it is still in place.
                FsLocatorIO.replacePath(serverRoot, session.targetLocator, session.tempFile.toPath(), session.overwrite)
                Files.deleteIfExists(session.tempFile.toPath())
            } else {
                // A failed validation deletes the temp file and returns a false outcome instead of
                // throwing.
                session.cleanup()
            }
            return FsUploadFinishResult.newBuilder()
                .setResult(
                    ProtoMetadata.operation(
                        success,
                        if (success) "Upload complete" else "Upload validation failed"
                    )
                )
                .build()
        } catch (exception: IOException) {
            // The session is already out of the maps at this point, so the temp file is deleted
            // here before the exception is rethrown.
            session.cleanup()
            throw exception
        } catch (exception: RuntimeException) {
            session.cleanup()
            throw exception
        }
    }

    /**
     * Cancel checks ownership only and skips requireUploadSessionAccess, so a peer can drop its
     * own upload even after its permission for the path has been withdrawn.
     */
    private fun handleUploadCancel(
        sessionId: String,
        params: FsUploadCancelParams
    ): OperationOutcome {
        val uploadId = parseTransferId(params.uploadId, "upload id")
        val session = requireOwnedUploadSession(sessionId, params.uploadId)
        uploads.remove(uploadId)
        untrackSession(session.peerId, uploadId)
        session.cleanup()
        return ProtoMetadata.successResult("Upload canceled")
    }

    /**
     * Materializes the source file, which may be a temporary copy (see temporary() in the log
     * line), then opens a download session over it. If any step throws, the materialized file is
     * closed before the exception propagates.
     */
    private fun handleDownloadBegin(
        sessionId: String,
        params: FsDownloadBeginParams
    ): FsDownloadBeginResult {
        val startedAt = System.nanoTime()
        val sessionUuid = ProtocolUuid.parseRequired(sessionId, "peer session id")
        var materialized: FsLocatorIO.MaterializedFile? = null
        try {
            val locator = requireLocator(params.hasLocator(), params.locator, "locator")
            val sourceAccess = PathSecurity.resolveSecure(serverRoot, FsLocatorIO.outerPath(locator))
            requireAllowed(sessionId, sourceAccess, RpcAction.RPC_ACTION_FS_DOWNLOAD_BEGIN)
            // Materialization comes after the authorization check but before the size check,
            // because the size is read from the materialized file.
            materialized = FsLocatorIO.materializeFile(serverRoot, locator, tempDirectory)
            val source = materialized.file()
            val fileSize = source.length()
            requireWithinMaxBytes(
                sessionId,
                sourceAccess,
                FileAccessAction.DOWNLOAD,
                fileSize
            )
            val chunkSize = chooseChunkSize(if (params.hasPreferredChunkSize()) params.preferredChunkSize else 0)
            val downloadId = ProtocolUuid.random()
            // Example: fileSize 100000 with chunkSize 49152 gives totalChunks 3. An empty file
            // gives 0, and then every downloadChunk call fails its range check.
            val totalChunks = ceil(fileSize.toDouble() / chunkSize).toInt()
            // Download sessions have no finish call, so they remain in downloads until
            // expireSessions, onPeerDisconnect or shutdown removes them and calls cleanup.
            downloads[downloadId] =
                DownloadSession(
                    sourceAccess,
                    source,
                    materialized,
                    fileSize,
                    totalChunks,
                    chunkSize,
                    sessionUuid
                )
            trackSession(sessionUuid, downloadId)
            // The timer started before authorization, so the 10-second warning covers
            // materialization, the size check and session setup.
            val elapsedMs = elapsedMillis(startedAt)
            if (elapsedMs >= SLOW_DOWNLOAD_PREPARATION_WARNING.toMillis()) {
                logger.warn { "Preparing download for ${PathSecurity.absolutePath(sourceAccess)} took $elapsedMs ms (size=$fileSize bytes, archiveMaterialized=${materialized.temporary()})" }
            }
            return FsDownloadBeginResult.newBuilder()
                .setDownloadId(ProtocolUuid.toMessage(downloadId))
                .setSize(fileSize)
                .setTotalChunks(totalChunks)
                .setChunkSize(chunkSize)
                .setResumable(true)
                .setLastModifiedAt(ProtoMetadata.timestamp(source.lastModified()))
                .build()
        } catch (exception: IOException) {
            materialized?.close()
            throw exception
        } catch (exception: RuntimeException) {
            materialized?.close()
            throw exception
        }
    }

    /**
     * Reads one chunk chosen by index, or by a byte offset that must be a multiple of chunkSize.
     * Example: with chunkSize 49152, offset 98304 maps to index 2, while offset 100000 is
     * rejected.
     */
    private fun handleDownloadChunk(
        sessionId: String,
        params: FsDownloadChunkParams
    ): FsDownloadChunkResult {
        val session = requireOwnedDownloadSession(sessionId, params.downloadId)
        requireDownloadSessionAccess(session)
        session.lastActivity = System.currentTimeMillis()
        val index =
            if (params.hasOffset()) {
                require(
                    params.offset >= 0L &&
                        params.offset % session.chunkSize == 0L
                ) {
                    "Download offset is not aligned to the chunk size"
                }
                // toIntExact throws ArithmeticException when the computed index does not fit in an
                // Int; this happens before the range check below.
                Math.toIntExact(params.offset / session.chunkSize)
            } else {
                params.index
            }
        require(index in 0..<session.totalChunks) { "Download chunk index out of range" }
        // The file is reopened on every call, so a session holds no open stream between chunks.
        RandomAccessFile(session.file, "r").use { raf ->
            val offset = index.toLong() * session.chunkSize
            raf.seek(offset)
            // A positive length replaces chunkSize for this read only, and the read is still
            // clipped to the bytes left after offset. Example: size 100000 and index 2 give offset
            // 98304, which leaves 1696 bytes, so any larger length reads 1696.
            val requestedLength =
                if (params.hasLength() && params.length > 0) params.length else session.chunkSize
            val length = min(requestedLength.toLong(), session.size - offset).toInt()
            val bytes = ByteArray(length)
            // size was fixed at begin, so readFully throws EOFException if the file has since
            // become shorter than offset plus length.
            raf.readFully(bytes)
            return FsDownloadChunkResult.newBuilder()
                .setData(ByteString.copyFrom(bytes))
                .setIndex(index)
                .setOffset(offset)
                .setComplete(index >= session.totalChunks - 1)
                .setChecksum(FileUtils.computeHash(bytes, CHUNK_CHECKSUM_ALGORITHM))
                .build()
        }
    }

    /**
     * Fetches a URL with the shared HttpClient and streams the body into a temp file under a byte
     * limit while hashing it. It then checks an optional checksum and copies the file into the
     * destination directory under a sanitized name. Authorization is checked on the destination
     * directory, while the byte limit is looked up for the resolved child file.
     */
    private fun handleRemoteUpload(
        sessionId: String,
        params: FsRemoteUploadParams
    ): FsRemoteUploadResult {
        val destLocator =
            requireLocator(
                params.hasDestinationLocator(),
                params.destinationLocator,
                "destination_locator"
            )
        val destinationAccess =
            PathSecurity.resolveSecure(serverRoot, FsLocatorIO.outerPath(destLocator))
        requireAllowed(sessionId, destinationAccess, RpcAction.RPC_ACTION_FS_REMOTE_UPLOAD)
        // The destination directory is created right after the authorization check, before the URL
        // is parsed or fetched.
        FsLocatorIO.mkdir(serverRoot, destLocator)
        // URI.create throws IllegalArgumentException for a malformed url.
        val remoteUri = URI.create(params.url)
        // A supplied name is cut to its last path segment. Otherwise the name comes from the URL
        // path: /a/b/report.pdf gives report.pdf, and a path ending in a slash gives download.
        val requestedFileName =
            if (params.hasFileName() && !params.fileName.isBlank()) {
                sanitizeFileName(params.fileName)
            } else {
                inferFileName(remoteUri)
            }
        val targetAccess =
            FsLocatorIO.resolveDirectoryChildAccessFile(
                serverRoot,
                destLocator,
                requestedFileName
            )
        // The limit is the request's positive maxSize, or 512 MiB when none is given, lowered to
        // the controller's limit for the target if there is one. Example: maxSize 0 with a
        // controller limit of 100 MiB yields 100 MiB.
        var maxSize =
            if (params.hasMaxSize() && params.maxSize > 0L) params.maxSize else DEFAULT_REMOTE_UPLOAD_MAX_SIZE
        val controlledMaxSize =
            FileAccessController.maxAllowedBytes(
                authorizationFor(sessionId),
                PathSecurity.absolutePath(targetAccess),
                FileAccessAction.REMOTE_UPLOAD
            )
        if (controlledMaxSize != null) {
            maxSize = min(maxSize, controlledMaxSize)
        }
        val targetPath = PathSecurity.absolutePath(targetAccess)
        val requestUriText = sanitizeUriForLogs(remoteUri)
        val requestStartedAt = System.nanoTime()

        // The 5-minute timeout applies to this request; the shared client adds a 20-second connect
        // timeout and follows redirects except from HTTPS to HTTP, which is what Redirect.NORMAL
        // does.
        val request = HttpRequest.newBuilder(remoteUri)
            .GET()
            .timeout(REMOTE_UPLOAD_REQUEST_TIMEOUT)
            .build()
        val resp: HttpResponse<InputStream>
        try {
            resp = HTTP_CLIENT.send(
                request, HttpResponse.BodyHandlers.ofInputStream()
            )
        } catch (exception: HttpTimeoutException) {
            logger.warn(exception) { "Remote upload timed out after ${REMOTE_UPLOAD_REQUEST_TIMEOUT.toMillis()} ms while requesting $requestUriText for $targetPath" }
            throw exception
        } catch (exception: InterruptedException) {
            // The interrupt flag is restored before the exception is rethrown as IOException.
            // Timeouts and other I/O errors are logged and rethrown unchanged, and no temp file
            // exists yet at this stage.
            Thread.currentThread().interrupt()
            logger.warn(exception) { "Remote upload was interrupted while requesting $requestUriText for $targetPath" }
            throw IOException("Interrupted while downloading remote file", exception)
        } catch (exception: IOException) {
            logger.warn(exception) { "Remote upload request failed for $requestUriText -> $targetPath" }
            throw exception
        }
        // A non-2xx response closes the body stream and is reported as IllegalArgumentException
        // carrying the status code.
        if (resp.statusCode() !in 200..299) {
            resp.body().close()
            logger.warn { "Remote upload request returned HTTP ${resp.statusCode()} for $requestUriText -> $targetPath" }
            throw IllegalArgumentException("Remote server returned HTTP " + resp.statusCode())
        }
        val contentLength = resp.headers().firstValueAsLong("content-length")
        // An advertised Content-Length above the limit is rejected before any byte is read. When
        // the header is missing or smaller, streamRemoteFile still enforces the limit while
        // reading.
        if (contentLength.isPresent && contentLength.asLong > maxSize) {
            resp.body().close()
            logger.warn { "Remote upload rejected $requestUriText -> $targetPath because advertised size ${contentLength.asLong} exceeds limit $maxSize" }
            throw IllegalArgumentException("Remote file exceeds size limit")
        }
        val tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, tempDirectory)
        try {
            // The SHA-256 digest is computed for every successful fetch and returned in the
            // result. A second digest exists only for SHA-512 or SHA-1, because a SHA-256 request
            // reuses the first one.
            val sha256Digest = newDigest("SHA-256")
            val verificationAlgorithm =
                if (params.hasChecksumAlgorithm() && !params.checksumAlgorithm.isBlank()) {
                    normalizeChecksumAlgorithm(params.checksumAlgorithm)
                } else {
                    null
                }
            val verificationDigest =
                when {
                    verificationAlgorithm == null -> null
                    verificationAlgorithm == "SHA-256" -> null
                    else -> newDigest(verificationAlgorithm)
                }
            val size = streamRemoteFile(resp.body(), tempFile, maxSize, sha256Digest, verificationDigest)
            val downloadMs = elapsedMillis(requestStartedAt)
            val digest = toHex(sha256Digest.digest())
            // The expected value is trimmed, lower-cased and compared with the extra digest, or
            // with the SHA-256 digest when there is none. An algorithm given without a checksum is
            // computed but never compared.
            if (params.hasChecksum() && !params.checksum.isBlank()) {
                val expected = params.checksum.trim { it <= ' ' }.lowercase(Locale.ROOT)
                val actual = if (verificationDigest == null) digest else toHex(verificationDigest.digest())
                require(actual.equals(expected, ignoreCase = true)) { "Checksum mismatch" }
            }
            // Without overwrite, an existing file with the chosen name fails the call only after
            // the whole body has been downloaded, and the IOException branch below removes the
            // temp file.
            if (!params.hasOverwrite() || !params.overwrite) {
                val targetLocator =
                    FsLocatorIO.resolveDirectoryChildLocator(destLocator, requestedFileName)
                if (FsLocatorIO.exists(serverRoot, targetLocator, tempDirectory)) {
                    throw IOException("Target already exists: " + targetAccess.path)
                }
            }
            FsLocatorIO.copyIntoDirectory(
                serverRoot,
                destLocator,
                tempFile.toPath(),
                requestedFileName
            )
            Files.deleteIfExists(tempFile.toPath())
            // The 15-second threshold is measured from just before the request, so it includes
            // connecting, streaming and checksum work.
            if (downloadMs >= SLOW_REMOTE_UPLOAD_WARNING.toMillis()) {
                logger.warn { "Remote upload from $requestUriText to $targetPath took $downloadMs ms for $size bytes" }
            }
            // path is the destination directory rather than the file, so a caller combines it with
            // fileName. contentType is empty when the response had no such header.
            return FsRemoteUploadResult.newBuilder()
                .setPath(PathSecurity.absolutePath(destinationAccess))
                .setFileName(requestedFileName)
                .setSize(size)
                .setChecksum(digest)
                .setChecksumAlgorithm("SHA-256")
                .setContentType(resp.headers().firstValue("content-type").orElse(""))
                .setResult(ProtoMetadata.successOperation("Remote upload complete"))
                .build()
        } catch (exception: HttpTimeoutException) {
            // HttpTimeoutException is a subclass of IOException, so it must be caught first or the
            // generic branch would take it. Every branch deletes the temp file and rethrows, and
            // only the RuntimeException branch, which covers a failed require, also closes the
            // response body.
            Files.deleteIfExists(tempFile.toPath())
            logger.warn(exception) { "Remote upload timed out after ${REMOTE_UPLOAD_REQUEST_TIMEOUT.toMillis()} ms while streaming $requestUriText -> $targetPath" }
            throw exception
        } catch (exception: IOException) {
            Files.deleteIfExists(tempFile.toPath())
            logger.warn(exception) { "Remote upload failed for $requestUriText -> $targetPath" }
            throw exception
        } catch (exception: RuntimeException) {
            resp.body().close()
            Files.deleteIfExists(tempFile.toPath())
            logger.warn(exception) { "Remote upload failed for $requestUriText -> $targetPath" }
            throw exception
        }
    }

    /**
     * When the resolver returns null, a SecurityException is thrown, so no authorization check
     * continues without an evaluator.
     */
    private fun authorizationFor(sessionId: String): AuthorizationEvaluator = authorizationResolver.apply(sessionId)
        ?: throw SecurityException("Authorization unavailable")

    /**
     * The calling peer's session UUID must equal the one stored at begin. An unknown id fails
     * through requireNotNull with IllegalArgumentException, and another peer's id fails with
     * SecurityException.
     */
    private fun requireOwnedUploadSession(
        sessionId: String,
        uploadId: Uuid
    ): UploadSession {
        val sessionUuid = ProtocolUuid.parseRequired(sessionId, "peer session id")
        val normalizedUploadId = parseTransferId(uploadId, "upload id")
        val session = requireNotNull(uploads[normalizedUploadId]) { "Upload session not found" }
        if (session.peerId != sessionUuid) {
            throw SecurityException("Upload session access denied")
        }
        return session
    }

    private fun requireOwnedDownloadSession(
        sessionId: String,
        downloadId: Uuid
    ): DownloadSession {
        val sessionUuid = ProtocolUuid.parseRequired(sessionId, "peer session id")
        val normalizedDownloadId = parseTransferId(downloadId, "download id")
        val session = requireNotNull(downloads[normalizedDownloadId]) { "Download session not found" }
        if (session.peerId != sessionUuid) {
            throw SecurityException("Download session access denied")
        }
        return session
    }

    /**
     * The check is made on the absolute path, and the denial message names both the action and the
     * path.
     */
    private fun requireAllowed(sessionId: String, file: File, action: RpcAction) {
        val path = PathSecurity.absolutePath(file)
        if (!authorizationFor(sessionId).canFileAction(action, path)) {
            throw SecurityException("Path access denied for " + action.name + ": " + path)
        }
    }

    /**
     * Re-evaluates the owner's current rights on each chunk and on finish, using the begin action
     * and the declared size, so a revoked permission or a lowered limit stops the transfer
     * partway. The evaluator comes from the stored peerId, which matches the caller once ownership
     * has been checked.
     */
    private fun requireUploadSessionAccess(session: UploadSession) {
        val path = PathSecurity.absolutePath(session.authorizationFile)
        val authorizer = authorizationFor(ProtocolUuid.toProto(session.peerId))
        if (!authorizer.canFileAction(RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN, path)) {
            throw SecurityException("Upload access denied for $path")
        }
        val maxBytes = authorizer.maxFileBytes(RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN, path)
        if (maxBytes != null && session.expectedSize > maxBytes) {
            throw SecurityException("Upload exceeds allowed size for $path")
        }
    }

    /**
     * Like the upload check but without a size limit, because the size was checked once at begin.
     */
    private fun requireDownloadSessionAccess(session: DownloadSession) {
        val path = PathSecurity.absolutePath(session.authorizationFile)
        if (!authorizationFor(
                ProtocolUuid.toProto(session.peerId)
            ).canFileAction(RpcAction.RPC_ACTION_FS_DOWNLOAD_BEGIN, path)
        ) {
            throw SecurityException("Download access denied for $path")
        }
    }

    private fun requireWithinMaxBytes(
        sessionId: String,
        file: File,
        action: FileAccessAction,
        actualBytes: Long
    ) {
        // Delegates to FileAccessController with the evaluator for this session, so a missing
        // evaluator fails before any limit is looked up.
        FileAccessController.requireWithinMaxBytes(
            authorizationFor(sessionId),
            PathSecurity.absolutePath(file),
            action,
            actualBytes
        )
    }

    private fun trackSession(peerId: UUID, transferId: UUID) {
        // computeIfAbsent on ConcurrentHashMap creates the set atomically, so concurrent begin
        // calls for one peer share a single set.
        sessionsByPeer.computeIfAbsent(peerId) { ConcurrentHashMap.newKeySet<UUID>() }.add(transferId)
    }

    private fun untrackSession(peerId: UUID, transferId: UUID) {
        sessionsByPeer[peerId]?.remove(transferId)
    }

    // Drops transfers that have been idle for longer than SESSION_TIMEOUT_MS.
    private fun expireSessions() {
        // Idle time must exceed 300000 ms, so with sweeps once a minute an idle session lasts
        // between five and about six minutes. Example: last activity at t and a sweep at t+300001
        // ms removes the session.
        val now = System.currentTimeMillis()
        uploads.entries.removeIf { entry ->
            if (now - entry.value.lastActivity > SESSION_TIMEOUT_MS) {
                untrackSession(entry.value.peerId, entry.key)
                entry.value.cleanup()
                return@removeIf true
            }
            false
        }
        downloads.entries.removeIf { entry ->
            if (now - entry.value.lastActivity > SESSION_TIMEOUT_MS) {
                untrackSession(entry.value.peerId, entry.key)
                entry.value.cleanup()
                return@removeIf true
            }
            false
        }
    }

    /**
     * Runs once, at construction. It deletes by name pattern alone, regardless of file age, and
     * logs and continues when a delete fails; a missing directory or a null listing returns
     * quietly.
     */
    private fun cleanupAbandonedTempFiles() {
        if (!tempDirectory.isDirectory) {
            return
        }
        val candidates =
            tempDirectory.listFiles { _, name ->
                name.startsWith(
                    TEMP_FILE_PREFIX
                ) && name.endsWith(
                    TEMP_FILE_SUFFIX
                )
            } ?: return
        for (candidate in candidates) {
            try {
                Files.deleteIfExists(candidate.toPath())
            } catch (e: IOException) {
                logger.warn(e) { "Failed to delete stale temp file $candidate" }
            }
        }
    }

    /**
     * Enforces exact chunk sizes: every chunk but the last must be chunkSize bytes, and the last
     * must be the remainder. Example: size 100000 with chunkSize 49152 needs 49152 bytes for
     * indexes 0 and 1 and 1696 bytes for index 2. A zero-size upload has no valid index, so it
     * goes straight to finish, where 0 chunks and 0 bytes count as complete.
     */
    private fun validateUploadChunk(
        session: UploadSession,
        params: FsUploadChunkParams,
        actualLength: Int
    ) {
        require(params.index in 0..<session.expectedChunkCount) { "Upload chunk index out of range" }
        if (params.hasOffset()) {
            require(params.offset == params.index.toLong() * session.chunkSize) {
                "Upload chunk offset does not match chunk index"
            }
        }
        val expectedLength =
            if (params.index == session.expectedChunkCount - 1) {
                max(
                    0L,
                    session.expectedSize - params.index.toLong() * session.chunkSize
                ).toInt()
            } else {
                session.chunkSize
            }
        require(actualLength == expectedLength) { "Unexpected upload chunk length" }
    }

    /**
     * Holds one upload's state. receivedChunks is a concurrent set and lastActivity is volatile
     * because chunk handlers and the cleaner thread use them at the same time.
     */
    class UploadSession(
        val authorizationFile: File,
        val targetLocator: FsLocator,
        val tempFile: File,
        val expectedSize: Long,
        val chunkSize: Int,
        val overwrite: Boolean,
        val peerId: UUID
    ) {
        /**
         * Computed with double division and ceil; an empty upload gets 0.
         */
        val expectedChunkCount = ceil(expectedSize.toDouble() / chunkSize).toInt()
        val receivedChunks: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        @Volatile
        internal var lastActivity: Long = System.currentTimeMillis()

        /**
         * Works from the indexes alone, without reading the file: full-size chunks received plus
         * the remainder if the last chunk arrived. Example: size 100000, chunkSize 49152 and
         * chunks {0, 2} give 49152 + 1696 = 50848.
         */
        fun receivedBytes(): Long {
            if (expectedChunkCount == 0) {
                return 0L
            }
            val fullChunks =
                receivedChunks.stream().filter { index -> index < expectedChunkCount - 1 }
                    .count()
            val lastReceived: Long =
                if (receivedChunks.contains(expectedChunkCount - 1)) {
                    max(
                        0L,
                        expectedSize - (expectedChunkCount - 1).toLong() * chunkSize
                    )
                } else {
                    0L
                }
            return fullChunks * chunkSize + lastReceived
        }

        /**
         * A linear scan from 0 that returns expectedChunkCount when nothing is missing.
         */
        fun nextMissingChunkIndex(): Int {
            for (index in 0..<expectedChunkCount) {
                if (!receivedChunks.contains(index)) {
                    return index
                }
            }
            return expectedChunkCount
        }

        /**
         * Deletes only the temp file; failures are logged rather than thrown, so the shutdown and
         * expiry loops keep going.
         */
        fun cleanup() {
            try {
                Files.deleteIfExists(tempFile.toPath())
            } catch (e: IOException) {
                logger.warn(e) { "Failed to clean up temp file $tempFile" }
            }
        }
    }

    /**
     * file is what chunks read from, and materializedFile is the handle that cleanup closes, which
     * may remove a temporary copy.
     */
    class DownloadSession(
        val authorizationFile: File,
        val file: File,
        val materializedFile: FsLocatorIO.MaterializedFile?,
        val size: Long,
        val totalChunks: Int,
        val chunkSize: Int,
        val peerId: UUID
    ) {
        @Volatile
        internal var lastActivity: Long = System.currentTimeMillis()

        fun cleanup() {
            materializedFile?.close()
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
        /**
         * The default chunk is 49152 bytes, and clamped preferences fall in 8192 to 1048576 bytes.
         */
        const val CHUNK_SIZE: Int = 48 * 1024
        const val MIN_CHUNK_SIZE: Int = 8 * 1024
        const val MAX_CHUNK_SIZE: Int = 1024 * 1024
        const val SESSION_TIMEOUT_MS: Long = 5 * 60 * 1000L
        /**
         * The default remote upload limit is 536870912 bytes.
         */
        const val DEFAULT_REMOTE_UPLOAD_MAX_SIZE: Long = 512L * 1024L * 1024L
        const val CHUNK_CHECKSUM_ALGORITHM: String = "SHA-256"
        /**
         * The startup sweep deletes any file in tempDirectory whose name has this prefix and
         * suffix.
         */
        private const val TEMP_FILE_PREFIX = "fendarel-upload-"
        private const val TEMP_FILE_SUFFIX = ".tmp"
        val REMOTE_UPLOAD_REQUEST_TIMEOUT: Duration = Duration.ofMinutes(5)
        val SLOW_DOWNLOAD_PREPARATION_WARNING: Duration = Duration.ofSeconds(10)
        val SLOW_REMOTE_UPLOAD_WARNING: Duration = Duration.ofSeconds(15)
        /**
         * One client is shared by all handler instances in the JVM; its connect timeout is
         * separate from the timeout set on each request.
         */
        val HTTP_CLIENT: HttpClient =
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()

        internal fun parseTransferId(rawValue: String, fieldName: String?): UUID =
            ProtocolUuid.parseRequired(rawValue, fieldName)

        internal fun parseTransferId(value: Uuid, fieldName: String?): UUID =
            ProtocolUuid.parseRequired(value, fieldName)

        /**
         * A protobuf getter returns a default instance for an unset message field, so presence is
         * passed in separately and an absent locator fails with a message naming the field.
         */
        internal fun requireLocator(present: Boolean, locator: FsLocator, fieldName: String?): FsLocator {
            if (!present) {
                throw IllegalArgumentException("$fieldName is required")
            }
            return locator
        }

        // Non-positive preferences fall back to the default; others are clamped to the allowed range.
        internal fun chooseChunkSize(preferredChunkSize: Int): Int {
            // Example: 0 gives 49152, 4096 gives 8192, and 2000000 gives 1048576.
            if (preferredChunkSize <= 0) {
                return CHUNK_SIZE
            }
            return max(MIN_CHUNK_SIZE, min(preferredChunkSize, MAX_CHUNK_SIZE))
        }

        @Throws(IOException::class)
        internal fun moveIntoPlace(source: File, target: File, overwrite: Boolean) {
            if (!overwrite && target.exists()) {
                throw IOException("Target already exists: " + target.path)
            }
            try {
                if (overwrite) {
                    Files.move(
                        source.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                } else {
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                }
            } catch (_: AtomicMoveNotSupportedException) {
                if (overwrite) {
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else {
                    Files.move(source.toPath(), target.toPath())
                }
            }
        }

        /**
         * Takes the last segment of the URI path; query and fragment are not part of uri.path, and
         * a blank segment becomes download.
         */
        internal fun inferFileName(uri: URI): String {
            val rawPath = uri.path ?: ""
            val lastSlash = rawPath.lastIndexOf('/')
            val candidate =
                if (lastSlash >= 0) {
                    rawPath.substring(lastSlash + 1)
                } else {
                    rawPath
                }
            if (candidate.isBlank()) {
                return "download"
            }
            return sanitizeFileName(candidate)
        }

        internal fun sanitizeFileName(fileName: String): String {
            var sanitized = fileName.replace('\\', '/')
            val slash = sanitized.lastIndexOf('/')
            if (slash >= 0) {
                sanitized = sanitized.substring(slash + 1)
            }
            require(!sanitized.isBlank() && "." != sanitized && ".." != sanitized) { "Invalid file name" }
            return sanitized
        }

        internal fun normalizeChecksumAlgorithm(algorithm: String): String {
            // Accepts names with or without the hyphen, in any case, and returns the MessageDigest
            // name; any other algorithm is refused.
            val normalized = algorithm.trim { it <= ' ' }.lowercase(Locale.ROOT)
            return when (normalized) {
                "sha256", "sha-256" -> "SHA-256"
                "sha512", "sha-512" -> "SHA-512"
                "sha1", "sha-1" -> "SHA-1"
                else -> throw IllegalArgumentException("Unsupported checksum algorithm: $algorithm")
            }
        }

        /**
         * SHA-1, SHA-256 and SHA-512 are required on every Java platform, so a missing one is
         * reported as IllegalStateException rather than as a caller error.
         */
        internal fun newDigest(algorithm: String): MessageDigest = try {
            MessageDigest.getInstance(algorithm)
        } catch (exception: NoSuchAlgorithmException) {
            throw IllegalStateException("Missing digest algorithm: $algorithm", exception)
        }

        @Throws(IOException::class)
        internal fun streamRemoteFile(
            input: InputStream,
            tempFile: File,
            maxSize: Long,
            sha256Digest: MessageDigest,
            verificationDigest: MessageDigest?
        ): Long {
            // Each read is counted and checked against maxSize before it is written, so at most
            // maxSize bytes reach the disk. The use blocks close both streams on failure too, and
            // a verification digest that is the same object as the SHA-256 one is not updated
            // twice.
            var size = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            input.use { source ->
                Files.newOutputStream(tempFile.toPath()).use { out ->
                    var read: Int
                    while (source.read(buffer).also { read = it } != -1) {
                        size += read.toLong()
                        require(size <= maxSize) { "Remote file exceeds size limit" }
                        out.write(buffer, 0, read)
                        sha256Digest.update(buffer, 0, read)
                        if (verificationDigest != null && verificationDigest !== sha256Digest) {
                            verificationDigest.update(buffer, 0, read)
                        }
                    }
                }
            }
            return size
        }

        internal fun toHex(bytes: ByteArray): String {
            // Produces lower-case hex with two digits per byte, keeping leading zeros so that 0x0A
            // becomes 0a.
            val out = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                out.append(Character.forDigit(b.toInt() shr 4 and 0xF, 16))
                out.append(Character.forDigit(b.toInt() and 0xF, 16))
            }
            return out.toString()
        }

        /**
         * Uses nanoTime, so wall-clock changes do not affect the measured duration.
         */
        internal fun elapsedMillis(startedAt: Long): Long =
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)

        /**
         * When the URI has a host, only the scheme (https when absent), host, port and path are
         * kept, which drops user info, query and fragment. Without a host it falls back to the raw
         * authority, then to the path alone, or to the whole URI when both are blank.
         */
        internal fun sanitizeUriForLogs(uri: URI): String {
            var authority = uri.host
            if (authority.isNullOrBlank()) {
                authority = uri.authority ?: ""
            } else if (uri.port >= 0) {
                authority = "$authority:${uri.port}"
            }
            val path = uri.path ?: ""
            if (authority.isBlank()) {
                return if (path.isBlank()) uri.toString() else path
            }
            val scheme = uri.scheme ?: ""
            return (if (scheme.isBlank()) "https" else scheme) + "://" + authority + path
        }
    }
}
