/*
 * Plain value holder for one module: its name, path list, sources and nine compiler flag groups.
 */
package com.android.tools.asfp.cxx

/**
 * Every flag group is nullable; common, C, C-only and C++ flags each come as a global and a local
 * pair.
 */
data class ModuleBpCcDepsModule(
    val module_name: String,
    val path: List<String>,
    val srcs: List<String>,
    val global_common_flags: ModuleBpCcDepsFlags?,
    val local_common_flags: ModuleBpCcDepsFlags?,
    val global_c_flags: ModuleBpCcDepsFlags?,
    val local_c_flags: ModuleBpCcDepsFlags?,
    val global_c_only_flags: ModuleBpCcDepsFlags?,
    val local_c_only_flags: ModuleBpCcDepsFlags?,
    val global_cpp_flags: ModuleBpCcDepsFlags?,
    val local_cpp_flags: ModuleBpCcDepsFlags?,
    val system_include_flags: ModuleBpCcDepsFlags?,
)
