package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/** The modules, libraries and include and exclude directories of a per-module project. */
data class PerModuleProjectModel(
  val modules: Map<String, IdeModuleSpec>,
  val libraries: Map<String, IdeLibrarySpec>,
  /** Directories included in the project. */
  val includeDirs: List<Path> = emptyList(),
  /** Directories excluded from the project. */
  val excludeDirs: List<Path> = emptyList(),
)
