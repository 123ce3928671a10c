/*
 * Routes each RpcRequest to the service registered under its service name and always returns a
 * response carrying the request's callId. A failed call never escapes dispatch as an exception.
 * Instead the exception becomes a status and an error message in the response, so the socket loop
 * can keep serving the connection.
 */
package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.RpcRequest
import com.fendarel.agent.proto.RpcResponse
import com.fendarel.agent.proto.RpcStatus

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class RpcServiceDispatcher {
    private val services: MutableMap<String, RpcService> = ConcurrentHashMap()

    fun registerService(service: RpcService) {
        // Registering a second service with the same name replaces the first.
        services[service.serviceName] = service
    }

    suspend fun dispatch(context: RpcInvocationContext, request: RpcRequest): RpcResponse {
        val response = RpcResponse.newBuilder().setCallId(request.callId)
        try {
            // requireNotNull throws IllegalArgumentException, so an unknown service is reported as
            // RPC_STATUS_INVALID_ARGUMENT.
            val service = requireNotNull(services[request.service]) { "Unknown service: ${request.service}" }
            response.setPayload(service.call(context, request.method, request.payload).toByteString())
        } catch (exception: Exception) {
            val status = statusOf(exception)
            // Only unexpected exceptions are logged; invalid arguments, denials and I/O failures
            // go back to the peer quietly.
            if (status == RpcStatus.RPC_STATUS_INTERNAL) {
                logger.warn(exception) { "${request.service}/${request.method} failed" }
            }
            // On success the status is left at its default, which the tests read as RPC_STATUS_OK.
            response.setStatus(status).setErrorMessage(exception.message ?: exception.toString())
        }
        return response.build()
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}

        /**
         * The order matters only for subclasses; NumberFormatException, for instance, is an
         * IllegalArgumentException and maps to INVALID_ARGUMENT.
         */
        internal fun statusOf(exception: Exception): RpcStatus =
            when (exception) {
                is IllegalArgumentException -> RpcStatus.RPC_STATUS_INVALID_ARGUMENT
                is SecurityException -> RpcStatus.RPC_STATUS_PERMISSION_DENIED
                is IOException -> RpcStatus.RPC_STATUS_IO_ERROR
                else -> RpcStatus.RPC_STATUS_INTERNAL
            }
    }
}
