package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/** SkyKey identifying a file in the dependency graph. */
data class FileStateKey(
  /** Path of the file. */
  val filePath: String
) : SkyKey {

  /**
   * Equal paths give equal keys, so each file has a single graph entry.
   */
  override fun functionName(): SkyFunctionName = SkyframeFunctionNames.FILE_STATE
}
