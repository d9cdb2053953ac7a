package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * A Skyframe key representing a configured target within a lightbuild module.
 *
 * This key is the root of the configured target's view of the build world. The ConfiguredTarget
 * value decides whether the user-provided target configuration (i.e. the target's definition
 * within the module) is valid and contains the result of all of the validation.
 *
 * @property targetPath The target path (e.g., "libs:common:lib")
 */
data class ConfiguredTargetKey(
  val targetPath: String,
) : SkyKey {
  /** The module path component (e.g., "libs:common") */
  val modulePath: String
  /** The target name component (e.g., "lib") */
  val targetName: String

  /**
   * modulePath and targetName are body properties, so equals, hashCode and copy use only
   * targetPath. For example, "libs:common:lib" splits into "libs:common" and "lib" when the key is
   * constructed.
   */
  init {
    val (parsedModulePath, parsedTargetName) = LumePaths.parseTargetPath(targetPath)
    modulePath = parsedModulePath
    targetName = parsedTargetName
  }

  override fun functionName(): SkyFunctionName = SkyframeFunctionNames.CONFIGURED_TARGET
}
