package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Classpath candidates for one module in the given [role], grouped into resolution [stages].
 */
data class JarCandidates(
  val module: String,
  val role: JarRole,
  val stages: List<List<Path>>,
  val ownLocalJars: List<Path> = emptyList(),
  val aars: List<Path> = emptyList(),
  val headerJars: List<Path> = emptyList(),
)
