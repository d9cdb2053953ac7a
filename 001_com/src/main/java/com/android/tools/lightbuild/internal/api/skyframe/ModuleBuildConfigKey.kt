package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.flags.Flags
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/** SkyKey identifying a module's build configuration in the dependency graph. */
data class ModuleBuildConfigKey(
  /** Path of the module within the project. */
  val modulePath: String,

  /**
   * Whether schema validation should be skipped for the module's build file. Part of the key, so
   * different values of this field lead to different graph entries.
   */
  val skipSchemaValidation: Boolean = Flags.skipSchemaValidation,
) : SkyKey {

  /**
   * The flag default is read each time a key is built, so changing the flag later yields new keys
   * and leaves existing ones unchanged.
   */
  override fun functionName(): SkyFunctionName = SkyframeFunctionNames.MODULE_BUILD_CONFIG
}
