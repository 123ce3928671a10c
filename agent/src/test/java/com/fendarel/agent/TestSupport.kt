/*
 * Helpers the transfer tests share: the chunk size they request, a lower-case hex digest, and a
 * locator builder where a blank entry means a plain file.
 */
package com.fendarel.agent

import com.fendarel.agent.proto.FsLocator

import java.security.MessageDigest
import java.util.HexFormat

/**
 * 8192 bytes; tests compute chunk boundaries from this value, so they depend on the handler
 * honoring the preferred chunk size.
 */
const val CHUNK: Int = 8 * 1024

fun hash(bytes: ByteArray, algorithm: String = "SHA-256"): String =
    HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes))

fun locator(path: String, entry: String = ""): FsLocator =
    FsLocator.newBuilder().setPath(path).setArchiveEntry(entry).build()
