package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Holds declared outputs of an action.
 *
 * Includes the per-output SHA256 digests, keyed by `Artifact`.
 */
data class ActionResultValue(
    val outputs: List<OutputSlot<*>>,
    val outputDigests: Map<Artifact<*>, String>,
) : SkyValue {

    /** Returns the file for the given artifact, or null if [artifact] is not declared as an output of the action. */
    operator fun get(artifact: Artifact<*>): File? = getSlot(artifact)?.get()

    /** Returns the output slot for the given declared artifact, or null if not declared. */
    fun getSlot(artifact: Artifact<*>): OutputSlot<*>? = outputs.firstOrNull { it.artifact == artifact }
}
