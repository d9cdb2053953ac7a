package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

/**
 * Value backed by a single artifact file together with its SHA256 digest.
 */
data class ArtifactValue<T : FileSystemType>(override val file: File, val sha256Digest: String) : FileBackedValue {
    /**
     * Derived from file on each read; not part of data-class equality.
     */
    val path: String get() = file.path
}
