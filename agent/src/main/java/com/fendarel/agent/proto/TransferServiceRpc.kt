/*
 * Binds the transfer service's wire method names to typed suspend handlers. A subclass implements
 * the seven abstract methods, and the dispatcher reaches them only through call. Given a method
 * name and the raw payload, call parses the payload with the request type's parser for that name
 * and returns the handler's reply as a MessageLite, which the dispatcher then serializes. Every
 * failure is left to propagate, so the dispatcher decides the status code.
 */
package com.fendarel.agent.proto

import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shadow.protobuf.MessageLite
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcService

object TransferServiceRpc {
    /**
     * This must equal the service field of incoming RpcRequests, because the dispatcher looks
     * services up by that exact string.
     */
    const val SERVICE_NAME: String = "fendarel.agent.TransferService"

    abstract class TransferServiceImplBase : RpcService {
        /**
         * The dispatcher stores each service under this name, so every subclass answers requests
         * addressed to SERVICE_NAME.
         */
        override val serviceName: String = SERVICE_NAME

        abstract suspend fun uploadBegin(context: RpcInvocationContext, request: FsUploadBeginParams): FsUploadBeginResult

        abstract suspend fun uploadChunk(context: RpcInvocationContext, request: FsUploadChunkParams): FsUploadChunkResult

        abstract suspend fun uploadFinish(context: RpcInvocationContext, request: FsUploadFinishParams): FsUploadFinishResult

        /**
         * Unlike the other methods, cancelling reports a plain OperationOutcome rather than a
         * dedicated result message.
         */
        abstract suspend fun uploadCancel(context: RpcInvocationContext, request: FsUploadCancelParams): OperationOutcome

        abstract suspend fun downloadBegin(context: RpcInvocationContext, request: FsDownloadBeginParams): FsDownloadBeginResult

        abstract suspend fun downloadChunk(context: RpcInvocationContext, request: FsDownloadChunkParams): FsDownloadChunkResult

        abstract suspend fun remoteUpload(context: RpcInvocationContext, request: FsRemoteUploadParams): FsRemoteUploadResult

        /**
         * Method names match exactly and are case-sensitive. An unknown name throws
         * IllegalArgumentException, which the dispatcher maps to RPC_STATUS_INVALID_ARGUMENT. A
         * payload that fails to parse raises protobuf's InvalidProtocolBufferException, an
         * IOException, so it comes back as RPC_STATUS_IO_ERROR.
         */
        override suspend fun call(context: RpcInvocationContext, method: String, payload: ByteString): MessageLite =
            when (method) {
                "UploadBegin" -> uploadBegin(context, FsUploadBeginParams.parser().parseFrom(payload))
                "UploadChunk" -> uploadChunk(context, FsUploadChunkParams.parser().parseFrom(payload))
                "UploadFinish" -> uploadFinish(context, FsUploadFinishParams.parser().parseFrom(payload))
                "UploadCancel" -> uploadCancel(context, FsUploadCancelParams.parser().parseFrom(payload))
                "DownloadBegin" -> downloadBegin(context, FsDownloadBeginParams.parser().parseFrom(payload))
                "DownloadChunk" -> downloadChunk(context, FsDownloadChunkParams.parser().parseFrom(payload))
                "RemoteUpload" -> remoteUpload(context, FsRemoteUploadParams.parser().parseFrom(payload))
                else -> throw IllegalArgumentException("Unknown method: $SERVICE_NAME/$method")
            }
    }
}
