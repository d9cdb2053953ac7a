/*
 * Stateless singleton path predicate; one instance serves every caller.
 */
package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate

/** Accepts only regular files. */
internal object SynthesizePackagesRegularFileFilter : Predicate<Path> {
    /**
     * Symbolic links are followed; directories and missing paths return false.
     */
    override fun test(p: Path): Boolean = Files.isRegularFile(p)
}
