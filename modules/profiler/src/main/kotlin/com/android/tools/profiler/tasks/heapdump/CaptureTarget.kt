package com.android.tools.profiler.tasks.heapdump

/** The process a heap dump is taken of: by name or by pid. */
sealed class CaptureTarget {
  data class Process(val name: String) : CaptureTarget()

  data class Pid(val pid: Int) : CaptureTarget()
}
