package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate

/** Stream predicate that tests whether a path is a regular file. */
internal object RegularFileFilter : Predicate<Path> {
    /**
     * Symbolic links are followed. Directories and missing paths give false.
     */
    override fun test(path: Path): Boolean = Files.isRegularFile(path)
}
