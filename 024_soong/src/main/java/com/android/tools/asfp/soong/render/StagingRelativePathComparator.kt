package com.android.tools.asfp.soong.render

import java.nio.file.Path
import java.util.Comparator

/**
 * Comparator that orders paths by their path relative to the staging root, using forward slashes.
 * This gives a deterministic order when packaging staged classes into a jar.
 */
class StagingRelativePathComparator(
        private val stagingDir: Path,
) : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int {
        // Backslashes become forward slashes so every host sorts the same way. For example,
        // "a/b.class" sorts before "a/c.class".
        return compareValues(
                stagingDir.relativize(a).toString().replace('\\', '/'),
                stagingDir.relativize(b).toString().replace('\\', '/'),
        )
    }
}
