/*
 * Applies an evaluator's size limits: the smallest maxBytes among rules covering the path and
 * action, or no limit when none sets one.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.shared.auth.AuthorizationEvaluator

object FileAccessController {
    fun maxAllowedBytes(evaluator: AuthorizationEvaluator, path: String, action: FileAccessAction): Long? =
        evaluator.maxFileBytes(action.rpcAction, path)

    fun requireWithinMaxBytes(
        evaluator: AuthorizationEvaluator,
        path: String,
        action: FileAccessAction,
        actualBytes: Long
    ) {
        val maxBytes = maxAllowedBytes(evaluator, path, action)
        // The limit is inclusive: with maxBytes 100, a size of 100 passes and 101 throws
        // SecurityException, which reaches the peer as PERMISSION_DENIED.
        if (maxBytes != null && actualBytes > maxBytes) {
            throw SecurityException("File size $actualBytes exceeds the allowed $maxBytes bytes for $path")
        }
    }
}
