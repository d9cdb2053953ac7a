package com.android.tools.asfp.debug.dap.soong

/**
 * A fully-typed module row from the SQLite database.
 */
internal data class RawSqliteModuleRow(
    val moduleName: String,
    val bpDir: String?,
    val classes: List<String>,
    val category: SoongModuleCategory,
    val language: NativeTestLanguage?,
    val supportsDevice: Boolean,
    val supportsHost: Boolean,
    val isVendor: Boolean,
    val isProduct: Boolean,
    val testConfig: String?,
    val autoTestConfig: Boolean,
    val isUnitTest: Boolean,
    val compatibilitySuites: List<String>,
)
