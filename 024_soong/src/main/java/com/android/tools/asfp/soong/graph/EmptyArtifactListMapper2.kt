package com.android.tools.asfp.soong.graph

import java.util.function.Function

/**
 * Same as `EmptyArtifactListMapper1`.
 */
internal object EmptyArtifactListMapper2 : Function<Variant, List<Artifact>> {
    /**
     * Returns a new mutable list on every call; the variant is ignored.
     */
    override fun apply(variant: Variant): List<Artifact> = java.util.ArrayList()
}
