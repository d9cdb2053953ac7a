/*
 * Reads a local file's size and its modification time in milliseconds rounded down to a whole
 * second, so 12345 becomes 12000. It gives -1 for whichever value cannot be read.
 */
package com.android.tools.asfp.run.nativebinary

import java.nio.file.Files
import java.nio.file.Path

internal class SizeAndMtimeQuery(private val localPath: Path) {
    fun run(): Pair<Long, Long> {
        val size = runCatching { Files.size(localPath) }.getOrDefault(-1L)
        // Modification time truncated to whole seconds.
        val mtime =
            runCatching { (Files.getLastModifiedTime(localPath).toMillis() / 1000) * 1000 }
                .getOrDefault(-1L)
        return Pair(size, mtime)
    }
}
