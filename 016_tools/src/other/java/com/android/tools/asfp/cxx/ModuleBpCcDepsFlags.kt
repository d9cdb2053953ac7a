package com.android.tools.asfp.cxx

/** Compiler flags and search paths of a module_bp_cc_deps entry. */
data class ModuleBpCcDepsFlags(
  val flag: List<String>?,
  val header_search_path: List<String>?,
  val system_search_path: List<String>?,
  val relative_file_path: Map<String?, String>?,
  val system_root: String?
)
