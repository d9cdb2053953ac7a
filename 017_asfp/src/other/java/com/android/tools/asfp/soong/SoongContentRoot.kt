/*
 * Describes one content root: its path, source roots, relevant and excluded dirs, jar and
 * generated flags, and exclude depth.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path

data class SoongContentRoot(
  val path: Path,
  val sourceRoots: List<SoongSourceRoot> = emptyList(),
  val relevantDirs: List<Path> = emptyList(),
  val excludedDirs: List<Path> = emptyList(),
  val isJar: Boolean,
  val isGenerated: Boolean,
  val excludeDepth: Int = 0,
)
