/*
 * Converts between java.util.UUID and the protocol's string form. The string is UUID.toString's
 * canonical text, wrapped in a Uuid message where a field needs one.
 */
package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.Uuid

import java.util.UUID

object ProtocolUuid {
    fun random(): UUID = UUID.randomUUID()

    fun toMessage(uuid: UUID): Uuid = Uuid.newBuilder().setValue(toProto(uuid)).build()

    fun toProto(uuid: UUID): String = uuid.toString()

    /**
     * Blank, null and malformed text all give null; for example, "abc" fails UUID.fromString and
     * returns null.
     */
    fun parseOrNull(value: String?): UUID? {
        if (value.isNullOrBlank()) {
            return null
        }
        return try {
            UUID.fromString(value)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * The IllegalArgumentException reaches the dispatcher as RPC_STATUS_INVALID_ARGUMENT.
     */
    fun parseRequired(value: String, fieldName: String?): UUID =
        parseOrNull(value) ?: throw IllegalArgumentException("$fieldName is missing or malformed")

    fun parseRequired(value: Uuid, fieldName: String?): UUID = parseRequired(value.value, fieldName)
}
