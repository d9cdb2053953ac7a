package com.android.studio.ml.gradle.buildsystem

import kotlinx.serialization.Serializable

/**
 * Represents an absolute path to a file or directory on the filesystem.
 */
@Serializable
data class AbsolutePath(val absolutePath: String)
