package com.android.tools.asfp.cxx

/**
 * Information from the cc module from bp file that is needed to build.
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
    val system_include_flags: ModuleBpCcDepsFlags?
)
