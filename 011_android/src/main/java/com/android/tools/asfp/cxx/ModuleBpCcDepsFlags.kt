/*
 * Groups flags, search paths, a path map and system root; each field may be null.
 */
package com.android.tools.asfp.cxx

data class ModuleBpCcDepsFlags(
    val flag: List<String>?,
    val header_search_path: List<String>?,
    val system_search_path: List<String>?,
    val relative_file_path: Map<String, String>?,
    val system_root: String?,
)
