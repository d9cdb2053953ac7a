package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/**
 * The built outputs of a target in a single variant.
 */
data class VariantOutputs(
  val implementationJars: List<Path> = emptyList(),
  val localImplementationJars: List<Path> = emptyList(),
  val localHeaderJars: List<Artifact> = emptyList(),
)
