package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version

/**
 * Represents a Maven library, including its group, artifact, and version.
 *
 * This data class stores the essential identifying information for a Maven artifact.
 *
 * @property group The group ID of the library (e.g., "com.google.guava").
 * @property artifact The artifact ID of the library (e.g., "guava").
 * @property version The version of the library (e.g., "32.1.3-jre").
 */
data class MavenLibrary(
  val group: String, val artifact: String, val version: Version
)
