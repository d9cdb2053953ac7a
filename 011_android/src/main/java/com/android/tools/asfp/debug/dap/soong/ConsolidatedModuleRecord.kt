/*
 * Holds one Soong module's record in a single immutable value: its Blueprint directory, classes,
 * category, device and host support, vendor and product flags, 64-bit, 32-bit and host binary
 * names, installed files, shared libraries, sources, suites and test settings. Being private, it
 * is visible only inside this file.
 */
package com.android.tools.asfp.debug.dap.soong

private data class ConsolidatedModuleRecord(
    val moduleName: String,
    val bpDir: String?,
    val classes: Set<String>,
    val category: SoongModuleCategory,
    val language: NativeTestLanguage?,
    val supportsDevice: Boolean,
    val supportsHost: Boolean,
    val isVendor: Boolean,
    val isProduct: Boolean,
    val deviceBinaryName64: String,
    val deviceBinaryName32: String,
    val hostBinaryName: String,
    val installedFiles: List<InstalledFileEntry>,
    val sharedLibs: List<String>,
    val srcs: List<String>,
    val compatibilitySuites: List<String>,
    val testConfig: String?,
    val autoTestConfig: Boolean,
    val isUnitTest: Boolean,
)
