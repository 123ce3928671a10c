package com.fendarel.agent.shared.rpc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RpcServerCalls {
    // Runs a blocking handler off the caller's thread.
    suspend fun <T> unary(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
