package com.android.tools.asfp.debug.dap.soong

/**
 * Raw module data parsed from JSON.
 */
internal data class RawModuleEntry(
    val jsonKey: String,
    val moduleName: String,
    val bpDir: String?,
    val classes: List<String>,
    val supportedVariants: List<String>,
    val installed: List<String>,
    val sharedLibs: List<String>,
    val systemSharedLibs: List<String>,
    val dependencies: List<String>,
    val srcs: List<String>,
    val compatibilitySuites: List<String>,
    // Null when the module has no test config.
    val testConfig: String?,
    val autoTestConfig: Boolean,
    val isUnitTest: Boolean,
    val data: List<String>,
)
