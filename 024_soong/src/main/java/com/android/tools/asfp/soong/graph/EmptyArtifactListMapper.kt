package com.android.tools.asfp.soong.graph

import java.util.function.Function

/**
 * `Function<Variant, List<Artifact>>` returning a fresh empty `ArrayList`.
 */
internal object EmptyArtifactListMapper : Function<Variant, List<Artifact>> {
    /**
     * Returns a new mutable list on every call; the variant is ignored.
     */
    override fun apply(variant: Variant): List<Artifact> = java.util.ArrayList()
}
