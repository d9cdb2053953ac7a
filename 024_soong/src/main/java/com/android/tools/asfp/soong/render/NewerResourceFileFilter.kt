/*
 * Each test checks, in order, that the path is a regular file, then the ignore rule, then the
 * modification time against the baseline.
 */
package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate

/** Predicate for non-ignored regular resource files modified after [baselineMtime]. */
internal class NewerResourceFileFilter(private val baselineMtime: Long) : Predicate<Path> {
    override fun test(path: Path): Boolean {
        // A null mtime counts as 0L, so that file passes only when baselineMtime is negative.
        return Files.isRegularFile(path) &&
                !ResourceDirRJarSynthesizer.isIgnoredResourceEntry(path) &&
                (path.lastModifiedMillisOrNull() ?: 0L) > baselineMtime
    }
}
