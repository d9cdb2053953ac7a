/*
 * Immutable record of source paths with an optional stability string and unstable flag.
 */
package com.android.tools.asfp.soong.graph

import java.nio.file.Path

data class AidlInfo(
  val srcs: List<Path>,
  val stability: String?,
  val unstable: Boolean?,
)
