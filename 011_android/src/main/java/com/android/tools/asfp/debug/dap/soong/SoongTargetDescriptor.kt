package com.android.tools.asfp.debug.dap.soong

/**
 * A Soong module target as described by an Android.bp file.
 *
 * [hasUnresolvedDefaults] is set when the module's defaults could not all be resolved.
 */
data class SoongTargetDescriptor(
  val moduleName: String,
  val ruleType: String?,
  val category: SoongModuleCategory,
  val language: NativeTestLanguage?,
  val bpDir: String?,
  val textOffset: Int?,
  val machines: List<NativeTestMachine>,
  val testPerSrc: Boolean,
  val isVendor: Boolean,
  val isProduct: Boolean,
  val sharedLibs: List<String>,
  val symlinks: List<String>,
  val compatibilitySuites: List<String>,
  val testConfig: String?,
  val autoTestConfig: Boolean,
  val isUnitTest: Boolean,
  val hasUnresolvedDefaults: Boolean = false,
)
