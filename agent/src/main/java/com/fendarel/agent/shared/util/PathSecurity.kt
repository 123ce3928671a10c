package com.fendarel.agent.shared.util

import java.io.File

object PathSecurity {
    // A path is taken relative to root, and refused when it leaves root; a root of "*" takes paths as they are.
    fun resolveSecure(root: File, path: String): File {
        if ("*" == root.path) {
            return File(path)
        }
        val base = root.toPath().toAbsolutePath().normalize()
        val resolved = base.resolve(path.trimStart('/')).normalize()
        if (!resolved.startsWith(base)) {
            throw SecurityException("Path leaves the server root: $path")
        }
        return resolved.toFile()
    }

    fun absolutePath(file: File): String = file.toPath().toAbsolutePath().normalize().toString()
}
