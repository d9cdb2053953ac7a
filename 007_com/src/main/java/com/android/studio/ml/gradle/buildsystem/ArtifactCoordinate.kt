/*
 * Serializable value pairing an artifact name with its subproject path.
 */
package com.android.studio.ml.gradle.buildsystem

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactCoordinate(val subproject_path: String, val artifact_name: String)
