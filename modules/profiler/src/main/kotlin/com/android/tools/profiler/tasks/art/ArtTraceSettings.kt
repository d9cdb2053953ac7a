package com.android.tools.profiler.tasks.art

/** How ART records method calls: every call, or sampled every [Sampled.intervalUs] microseconds. */
sealed class ArtTraceSettings {
  data object Instrumented : ArtTraceSettings()

  data class Sampled(val intervalUs: Int) : ArtTraceSettings()
}
