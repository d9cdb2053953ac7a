package org.melrator.core.dependencies.model

import java.io.File

/** A downloaded library: where it lies in the cache and what to put on the class path. */
data class ResolvedLibrary(
  val coordinate: MavenCoordinate,
  val resolvedVersion: String,
  val type: ArtifactType,
  val repository: MavenRepository?,
  val cacheDir: File,
  val classpathEntries: List<File>,
  val pomFile: File,
  val dependencies: List<MavenCoordinate>,
  val isPlatform: Boolean = false,
)
