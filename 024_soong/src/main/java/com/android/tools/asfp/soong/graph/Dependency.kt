package com.android.tools.asfp.soong.graph

/** @param [staticLibIndex] the matched `static_libs` index, if any */
data class Dependency(
  val target: SoongModuleId,
  val kind: DepKind,
  val staticLibIndex: Int? = null,
)
