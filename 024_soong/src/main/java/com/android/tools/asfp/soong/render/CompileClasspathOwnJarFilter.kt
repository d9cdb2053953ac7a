package com.android.tools.asfp.soong.render

import java.nio.file.Path
import java.util.function.Predicate

/**
 * Stream predicate that tests whether a normalized path is one of the own jars (see
 * SoongFastPreviewCompiler.buildCompileClasspath).
 */
internal class CompileClasspathOwnJarFilter(
        private val ownJars: Set<Path>,
) : Predicate<Path> {
    /**
     * The tested path is normalized before lookup, so ownJars must hold absolute, normalized
     * paths.
     */
    override fun test(path: Path): Boolean = path.toAbsolutePath().normalize() in ownJars
}
