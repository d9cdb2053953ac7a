package com.android.altlang.soong.psi.index

/**
 * What one module definition says, as the debugger's target lookup reads it: its name, rule type, place, defaults,
 * and the properties that decide where it runs (null when the module does not set one).
 */
data class BlueprintModuleSummary(
  val name: String,
  val ruleType: String,
  val textOffset: Int,
  val defaults: List<String> = emptyList(),
  /** For a `soong_config_module_type`, the rule type it stands for (`module_type`). */
  val configModuleType: String? = null,
  val hostSupported: Boolean? = null,
  val deviceSupported: Boolean? = null,
  val enabled: Boolean? = null,
  val targetAndroidEnabled: Boolean? = null,
  val targetHostEnabled: Boolean? = null,
  val testPerSrc: Boolean? = null,
  val vendorOrProprietary: Boolean = false,
  val productSpecific: Boolean = false,
  val sharedLibs: List<String> = emptyList(),
  val symlinks: List<String> = emptyList(),
  val testSuites: List<String> = emptyList(),
  val testConfig: String? = null,
  val autoTestConfig: Boolean? = null,
  val unitTest: Boolean? = null,
)

/** A module summary with the Android.bp file it comes from. */
data class IndexedBlueprintModule(val file: com.intellij.openapi.vfs.VirtualFile, val summary: BlueprintModuleSummary)
