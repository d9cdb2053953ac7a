/*
 * Immutable record of source paths plus optional mode, package name and container.
 */
package com.android.tools.asfp.soong.graph

import java.nio.file.Path

data class AconfigInfo(
  val srcs: List<Path>,
  val mode: String?,
  val packageName: String?,
  val container: String?,
)
