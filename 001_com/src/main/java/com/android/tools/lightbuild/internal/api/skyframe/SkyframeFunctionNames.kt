package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionName

/** SkyFunctionNames used in the dependency graph. */
object SkyframeFunctionNames {
  /** File state lookup; non-hermetic. */
  val FILE_STATE: SkyFunctionName = SkyFunctionName.createNonHermetic("FILE_STATE")

  /** Loads a project. */
  val PROJECT_LOADER: SkyFunctionName = SkyFunctionName.createHermetic("PROJECT_LOADER")

  /** Loads a module's build configuration. */
  val MODULE_BUILD_CONFIG: SkyFunctionName = SkyFunctionName.createHermetic("MODULE_BUILD_CONFIG")

  /** Configures a module. */
  val CONFIGURED_MODULE: SkyFunctionName = SkyFunctionName.createHermetic("CONFIGURED_MODULE")

  /** Configures a target. */
  val CONFIGURED_TARGET: SkyFunctionName = SkyFunctionName.createHermetic("CONFIGURED_TARGET")
}
