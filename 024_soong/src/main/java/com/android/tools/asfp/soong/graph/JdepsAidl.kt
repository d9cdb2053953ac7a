/*
 * Serializable holder for source paths, an optional stability string and an optional unstable
 * flag.
 */
package com.android.tools.asfp.soong.graph

import kotlinx.serialization.Serializable

@Serializable
data class JdepsAidl(
  val srcs: List<String> = emptyList(),
  val stability: String? = null,
  val unstable: Boolean? = null,
)
