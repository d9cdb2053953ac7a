package com.android.studio.ml.gradle.buildsystem

/** An artifact and the kind of source folder ("java", "kotlin", "android resources", ...) that holds a file. */
data class ArtifactWithSourceType(val subproject_path: String, val artifact_name: String, val sources: String) {
  constructor(artifact: ArtifactCoordinate, sources: String) : this(artifact.subproject_path, artifact.artifact_name, sources)
}
