package com.fendarel.agent.shared.util

import java.security.MessageDigest
import java.util.HexFormat

object FileUtils {
    // Lower-case hex of the digest of bytes.
    fun computeHash(bytes: ByteArray, algorithm: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes))
}
