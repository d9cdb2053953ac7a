package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Build-derived facts for one module of the soong module graph.
 */
data class PreviewModuleFacts(
  /** Soong module name, e.g. `"ExampleAppModule"`. */
  val name: String,
  /** android_library / android_app style modules only. */
  val isAndroid: Boolean,
  /** Library module rather than an app. */
  val isLibrary: Boolean,
  /** Has Java/Kotlin sources. */
  val hasSources: Boolean,
  /** Has its own resources. */
  val hasOwnResources: Boolean,
  /** Test module. */
  val isTest: Boolean,
  /** Module's directory, when known. */
  val moduleDir: Path?,
  /** The module's package name, when present. */
  val packageName: String?,
  /** Direct soong dependency edges. */
  val directDependencies: Set<String>,
  /** Soong resource dependency edges. */
  val resourceDependencies: Set<String>,
  /** Static dependency closure size. */
  val staticClosureSize: Int,
) {
  /**
   * Computed from name alone on every read, so a copy made with a different name can change it,
   * while the other facts play no part.
   */
  val isSynthetic: Boolean get() = EffectivePreviewModules.isSyntheticName(name)
}
