/*
 * Records a Cargo project file's absolute normalized path, modification time in nanoseconds, size
 * and file key, so two captures compare equal as data class values only when all four match.
 */
package com.android.altlang.rust.analyzer

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit

/** Captured filesystem identity for one linked Cargo project file. */
data class LinkedProjectStamp(
    val path: Path,
    val lastModifiedNanos: Long,
    val length: Long,
    val fileKey: Any?,
) {
    companion object {
        fun capture(path: Path): LinkedProjectStamp {
            // Normalizing makes relative paths and forms such as a/../b map to one absolute path.
            val normalized = path.toAbsolutePath().normalize()
            val attributes = try {
                Files.readAttributes(normalized, BasicFileAttributes::class.java)
            } catch (_: IOException) {
                // An unreadable or missing file still yields a stamp, with -1 sentinels and a null
                // key.
                return LinkedProjectStamp(normalized, -1L, -1L, null)
            }
            // Directories and other non-regular files get the same sentinel stamp as unreadable
            // ones.
            if (!attributes.isRegularFile) {
                return LinkedProjectStamp(normalized, -1L, -1L, null)
            }
            return LinkedProjectStamp(
                normalized,
                attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                attributes.size(),
                attributes.fileKey(),
            )
        }
    }
}
