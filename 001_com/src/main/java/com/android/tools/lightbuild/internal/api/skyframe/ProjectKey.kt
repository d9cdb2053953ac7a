package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.flags.Flags
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/** SkyKey identifying a project in the dependency graph. */
data class ProjectKey(
  /** Path of the project directory. */
  val projectDir: String,

  /**
   * Whether schema validation should be skipped for the project's build file. Part of the key, so
   * different values of this field lead to different graph entries.
   */
  val skipSchemaValidation: Boolean = Flags.skipSchemaValidation,
) : SkyKey {

  /**
   * Keys built with and without skipping validation are unequal, so both results of one project
   * are cached apart.
   */
  override fun functionName(): SkyFunctionName = SkyframeFunctionNames.PROJECT_LOADER
}
