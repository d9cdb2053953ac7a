package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyValue

/** A configured target of a module: its path ("libs:common:lib") and the raw target configuration. */
data class ConfiguredTargetValue(
  val targetPath: String,
  val targetName: String,
  val rawConfig: Map<String, Any?> = emptyMap(),
) : SkyValue
