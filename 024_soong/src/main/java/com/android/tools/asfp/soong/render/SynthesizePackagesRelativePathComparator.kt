package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Orders paths by their location relative to [classesDir], using '/' as the
 * separator so the order is the same on every platform.
 */
class SynthesizePackagesRelativePathComparator(private val classesDir: Path) : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int {
        // Both paths must match classesDir in being absolute or relative, or relativize throws.
        val ra = classesDir.relativize(a).toString().replace('\\', '/')
        val rb = classesDir.relativize(b).toString().replace('\\', '/')
        return compareValues(ra, rb)
    }
}
