/*
 * Holds a build top path, graph inputs and modules keyed by id.
 */
package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/** An in-memory module graph. */
class SoongModuleGraph(
    val buildTop: Path,
    val inputs: GraphInputs,
    val modules: Map<SoongModuleId, SoongModule>
) {
    /**
     * Null for unknown ids.
     */
    fun module(id: SoongModuleId): SoongModule? = modules[id]
}
