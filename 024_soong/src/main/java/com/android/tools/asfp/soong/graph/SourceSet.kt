package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/**
 * The files and resources of a module.
 */
data class SourceSet(
  val files: List<Path> = emptyList(),
  val generatedFiles: List<Artifact> = emptyList(),
  val srcJars: List<Artifact> = emptyList(),
  val resourceDirs: List<Path> = emptyList(),
  val resourceZips: List<Path> = emptyList(),
  val assetDirs: List<Path> = emptyList(),
  val javaResourceDirs: List<Path> = emptyList(),
  val manifest: Path? = null,
)
