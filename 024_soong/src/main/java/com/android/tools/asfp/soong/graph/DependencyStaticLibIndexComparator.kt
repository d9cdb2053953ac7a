package com.android.tools.asfp.soong.graph

import java.util.Comparator

/**
 * Sorts `Dependency` objects by their `staticLibIndex`.
 */
class DependencyStaticLibIndexComparator : Comparator<Dependency> {
    /**
     * Equal indexes compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Dependency, b: Dependency): Int =
        compareValues(a.staticLibIndex, b.staticLibIndex)
}
