/*
 * Serializable one-field record that identifies a Gradle subproject by path.
 */
package com.android.studio.ml.gradle.buildsystem

import kotlinx.serialization.Serializable

@Serializable
data class ProjectCoordinate(val subproject_path: String)
