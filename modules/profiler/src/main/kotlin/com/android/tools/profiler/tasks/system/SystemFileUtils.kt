package com.android.tools.profiler.tasks.system

object SystemFileUtils {
  /** The name of the system trace archive written for [outputFilePrefix]. */
  fun perfettoFileName(outputFilePrefix: String) = "$outputFilePrefix.zip"
}
