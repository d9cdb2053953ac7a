package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/**
 * Artifacts differing only in kind, producer or variant share one buildTarget.
 */
data class Artifact(
  val path: Path,
  val kind: ArtifactKind,
  val producer: SoongModuleId?,
  val variant: Variant?,
) {
  // The build target of an artifact is its path.
  val buildTarget: String get() = path.toString()
}
