/*
 * Builds the small protobuf values that replies carry: success or failure outcomes with a message,
 * and Timestamps from epoch milliseconds.
 */
package com.fendarel.agent.shared.proto

import com.fendarel.agent.proto.OperationOutcome
import com.fendarel.agent.shadow.protobuf.Timestamp

object ProtoMetadata {
    fun operation(success: Boolean, message: String): OperationOutcome =
        OperationOutcome.newBuilder().setSuccess(success).setMessage(message).build()

    fun successResult(message: String): OperationOutcome = operation(true, message)

    fun successOperation(message: String): OperationOutcome = operation(true, message)

    /**
     * floorDiv and floorMod keep nanos non-negative for times before the epoch: -1500 ms gives
     * seconds -2 and nanos 500_000_000, not -1 and -500_000_000.
     */
    fun timestamp(epochMillis: Long): Timestamp =
        Timestamp.newBuilder()
            .setSeconds(Math.floorDiv(epochMillis, 1000L))
            .setNanos(Math.floorMod(epochMillis, 1000L).toInt() * 1_000_000)
            .build()
}
