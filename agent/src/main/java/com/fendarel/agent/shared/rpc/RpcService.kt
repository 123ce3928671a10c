/*
 * A service the dispatcher routes to by serviceName; call receives the method name and undecoded
 * payload bytes.
 */
package com.fendarel.agent.shared.rpc

import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shadow.protobuf.MessageLite

interface RpcService {
    val serviceName: String

    suspend fun call(context: RpcInvocationContext, method: String, payload: ByteString): MessageLite
}
