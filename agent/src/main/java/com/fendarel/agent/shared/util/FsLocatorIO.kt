/*
 * Every operation first resolves the locator's path under the root through
 * PathSecurity.resolveSecure. It then works on that file directly or, when archive_entry is set,
 * opens the file as a zip file system and works on the entry inside it. Each archive operation
 * opens and closes its own zip file system, so changes reach the archive file when that call
 * returns and nothing stays open between calls. Reading an entry goes through a temporary copy
 * that the caller must close to delete.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.proto.FsLocator
import com.fendarel.agent.shared.handler.FileTransferHandler

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

// Plain files, and entries one level inside a zip archive (locator.archive_entry), below a server root.
object FsLocatorIO {
    /**
     * Extracted entries' temporary files carry this prefix, which the tests count to check they
     * are removed.
     */
    private const val ENTRY_TEMP_PREFIX = "fendarel-entry-"
    private const val ENTRY_TEMP_SUFFIX = ".tmp"

    // A file to read from: the file itself, or an archive entry extracted to a temporary file.
    class MaterializedFile(private val file: File, private val temporary: Boolean) : Closeable {
        fun file(): File = file

        fun temporary(): Boolean = temporary

        /**
         * Deletes only temporary copies; a MaterializedFile wrapping the locator's own file leaves
         * that file in place.
         */
        override fun close() {
            if (temporary) {
                Files.deleteIfExists(file.toPath())
            }
        }
    }

    /**
     * For an archive entry this is the archive file's path, not the entry's.
     */
    fun outerPath(locator: FsLocator): String = locator.path

    /**
     * For example, path "pack.zip" with entry "docs/readme.txt" gives "pack.zip!/docs/readme.txt",
     * while a blank entry gives just the path.
     */
    fun displayLocator(locator: FsLocator): String =
        if (locator.archiveEntry.isBlank()) locator.path else locator.path + "!/" + locator.archiveEntry

    fun exists(root: File, locator: FsLocator, tempDir: File): Boolean {
        val file = PathSecurity.resolveSecure(root, locator.path)
        if (locator.archiveEntry.isBlank()) {
            return file.exists()
        }
        // The archive is opened only when the outer path is a regular file, so a missing archive
        // yields false instead of an exception.
        return file.isFile && openArchive(file).use { Files.exists(it.getPath(locator.archiveEntry)) }
    }

    /**
     * A plain file is returned as is. An entry is copied to a new temporary file in tempDir, and
     * the caller must close the result to delete that copy.
     */
    fun materializeFile(root: File, locator: FsLocator, tempDir: File): MaterializedFile {
        val file = PathSecurity.resolveSecure(root, locator.path)
        if (locator.archiveEntry.isBlank()) {
            if (!file.isFile) {
                // FileNotFoundException is an IOException, so a missing file or a directory is
                // reported as an I/O error.
                throw FileNotFoundException("Not a file: " + displayLocator(locator))
            }
            return MaterializedFile(file, false)
        }
        // createTempFile has already created the file, so the copy below needs REPLACE_EXISTING or
        // it would fail with FileAlreadyExistsException.
        val extracted = MaterializedFile(File.createTempFile(ENTRY_TEMP_PREFIX, ENTRY_TEMP_SUFFIX, tempDir), true)
        try {
            openArchive(file).use {
                Files.copy(
                    it.getPath(locator.archiveEntry),
                    extracted.file().toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES
                )
            }
        } catch (exception: Exception) {
            // A failed extraction deletes its temporary file before rethrowing, so no copy is left
            // behind.
            extracted.close()
            throw exception
        }
        return extracted
    }

    fun replacePath(root: File, locator: FsLocator, source: Path, overwrite: Boolean) {
        val file = PathSecurity.resolveSecure(root, locator.path)
        if (locator.archiveEntry.isBlank()) {
            // For plain files the move and the overwrite rule are delegated to
            // FileTransferHandler.moveIntoPlace.
            FileTransferHandler.moveIntoPlace(source.toFile(), file, overwrite)
        } else {
            writeEntry(file, locator.archiveEntry, source, overwrite)
        }
    }

    /**
     * Creates missing parent directories too, on disk or inside the archive; opening the archive
     * requires it to exist already.
     */
    fun mkdir(root: File, dirLocator: FsLocator) {
        val file = PathSecurity.resolveSecure(root, dirLocator.path)
        if (dirLocator.archiveEntry.isBlank()) {
            Files.createDirectories(file.toPath())
        } else {
            openArchive(file).use { Files.createDirectories(it.getPath(dirLocator.archiveEntry)) }
        }
    }

    /**
     * Only the innermost part grows: for path "in/" and name "a.bin" the path becomes "in/a.bin".
     * With entry "docs" the entry becomes "docs/a.bin" and the path stays the archive.
     */
    fun resolveDirectoryChildLocator(dirLocator: FsLocator, name: String): FsLocator =
        if (dirLocator.archiveEntry.isBlank()) {
            dirLocator.toBuilder().setPath(dirLocator.path.trimEnd('/') + "/" + name).build()
        } else {
            dirLocator.toBuilder().setArchiveEntry(dirLocator.archiveEntry.trimEnd('/') + "/" + name).build()
        }

    // The file on disk whose access is checked for a child: the child itself, or the archive holding it.
    fun resolveDirectoryChildAccessFile(root: File, dirLocator: FsLocator, name: String): File =
        PathSecurity.resolveSecure(root, resolveDirectoryChildLocator(dirLocator, name).path)

    /**
     * An existing target of the same name is always replaced, whether it is on disk or inside an
     * archive.
     */
    fun copyIntoDirectory(root: File, dirLocator: FsLocator, source: Path, name: String) {
        val target = resolveDirectoryChildLocator(dirLocator, name)
        val file = PathSecurity.resolveSecure(root, target.path)
        if (target.archiveEntry.isBlank()) {
            Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } else {
            writeEntry(file, target.archiveEntry, source, true)
        }
    }

    /**
     * Parent directories inside the archive are created first. Without overwrite, an existing
     * entry makes Files.copy throw FileAlreadyExistsException, an IOException, and the archive is
     * rewritten when the file system closes.
     */
    private fun writeEntry(archive: File, entry: String, source: Path, overwrite: Boolean) {
        openArchive(archive).use {
            val target = it.getPath(entry)
            target.parent?.let { parent -> Files.createDirectories(parent) }
            if (overwrite) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.copy(source, target)
            }
        }
    }

    /**
     * The file system provider is chosen from the file, so a zip opens as a zip file system, and
     * the archive must already exist.
     */
    private fun openArchive(archive: File): FileSystem = FileSystems.newFileSystem(archive.toPath())
}
