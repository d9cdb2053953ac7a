package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * A Skyframe key representing a configured lightbuild module.
 *
 * This key is the root of the configured module's view of the build world. The Configured module
 * value decides whether the user-provided build configuration is valid and contains the result of
 * all of the validation.
 *
 * @property modulePath The module path (e.g., "libs:common")
 */
data class ConfiguredModuleKey(
  val modulePath: String
) : SkyKey {
  /**
   * Equality comes from modulePath alone, so all keys for one module path are equal and Skyframe
   * keeps a single value per module.
   */
  override fun functionName(): SkyFunctionName = SkyframeFunctionNames.CONFIGURED_MODULE
}
