package com.android.tools.profiler.tasks.frame

object FrameFileUtils {
  /** The name of the GFXR capture file for [prefix]. */
  fun gfxrFileName(prefix: String) = "$prefix.gfxr"
}
