package com.fendarel.agent.shared.auth

import com.fendarel.agent.proto.RpcAction

// Allows an action on the paths at or below pathPrefix (an absolute path), up to maxBytes when set.
data class FileAccessRule(val action: RpcAction, val pathPrefix: String, val maxBytes: Long? = null)

// A peer's file permissions; null rules allow every action on every path without a size limit.
class AuthorizationEvaluator(private val rules: List<FileAccessRule>?) {
    fun canFileAction(action: RpcAction, path: String): Boolean =
        rules == null || rules.any { covers(it, action, path) }

    fun maxFileBytes(action: RpcAction, path: String): Long? =
        rules?.filter { covers(it, action, path) }?.mapNotNull { it.maxBytes }?.minOrNull()

    private fun covers(rule: FileAccessRule, action: RpcAction, path: String): Boolean {
        if (rule.action != action) {
            return false
        }
        val prefix = rule.pathPrefix.trimEnd('/')
        return path == prefix || path.startsWith("$prefix/")
    }
}
