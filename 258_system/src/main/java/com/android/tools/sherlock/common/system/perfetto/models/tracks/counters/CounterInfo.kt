package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.views.utils.Range
import com.android.tools.sherlock.common.system.views.utils.Units

/**
 * A counter track of the trace: what it counts ([type], and [ref], the thread, process or CPU it
 * belongs to), how its samples join up ([interpolation]), its [unit] and value statistics.
 */
data class CounterInfo(
  val id: Long,
  val type: Type,
  val upid: Long = 0,
  val name: String,
  val description: String = "",
  val unit: Units = Units.NONE,
  val interpolation: Interpolation = Interpolation.Event,
  val expectedTrackAverageIntervalNs: Long = 0,
  val minimum: Double = 0.0,
  val maximum: Double = 0.0,
  val average: Double = 0.0,
  val range: Range = Range(minOf(minimum, 0.0), maximum),
  /** The utid, upid or cpu the counter belongs to, by [type]; the upid unless given. */
  val ref: Long = upid,
  val sampleCount: Long = 0,
) {
  val min: Double get() = minimum
  val max: Double get() = maximum
  val avg: Double get() = average
  val avgIntervalNs: Long get() = expectedTrackAverageIntervalNs

  enum class Type { Global, Cpu, Gpu, Process, Thread, Energy, PowerRails }

  /** How a sample's value relates to the time until the next sample. */
  enum class Interpolation {
    /** The value holds until the next sample. */
    Event,
    /** The value only grows; each step is the difference to the previous sample. */
    Monotonic,
    /** Each sample is the change since the previous one. */
    Delta,
    /** Each sample is a change, shown as a rate over the time since the previous one. */
    RateDelta,
  }

  companion object {
    /**
     * Whether tracks of these counters must be bucketed before drawing: true when any of them has
     * more samples than a track can show one by one.
     */
    fun needQuantize(vararg counters: CounterInfo?): Boolean =
      counters.any { it != null && it.sampleCount > QUANTIZE_SAMPLE_COUNT }

    private const val QUANTIZE_SAMPLE_COUNT = 2000L
  }
}
