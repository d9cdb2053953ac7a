package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Carries the produced files in order with their per-file SHA256 digests.
 */
data class ArtifactCollectionValue<T : FileSystemType>(val files: List<File>, val sha256Digests: List<String>) : SkyValue {
    /**
     * Recomputed from files on every access, keeping their order; not part of equality.
     */
    val paths: List<String> get() = files.map { it.path }
}
