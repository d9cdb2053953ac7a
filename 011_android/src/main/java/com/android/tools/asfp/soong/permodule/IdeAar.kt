package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/**
 * An AAR of a Soong module, with candidate implementation jars.
 */
data class IdeAar(
  /** The Soong module name. */
  val soongModule: String,
  val aar: Path,
  /** Candidate lists of implementation jars for the AAR. */
  val implJarCandidates: List<List<Path>> = emptyList(),
)
