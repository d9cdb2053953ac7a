package com.android.tools.lightbuild.private_.api

/**
 * Bundle of resolved dependencies, grouped by compile-side vs runtime-side.
 */
public data class ResolvedDefs(
  val compileDefs: List<ResolvedDependency> = emptyList(),
  val runtimeDefs: List<ResolvedDependency> = emptyList(),
) {
  /** Union, deduplicated by id. */
  val allDefs: List<ResolvedDependency> by lazy {
    (compileDefs + runtimeDefs).distinctBy { it.def.id }
  }
}
