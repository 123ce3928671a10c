/*
 * Holds the session id that RpcSocketServer creates once per connection and passes to every call
 * on it.
 */
package com.fendarel.agent.shared.rpc

class RpcInvocationContext(private val sessionId: String) {
    fun sessionId(): String = sessionId
}
