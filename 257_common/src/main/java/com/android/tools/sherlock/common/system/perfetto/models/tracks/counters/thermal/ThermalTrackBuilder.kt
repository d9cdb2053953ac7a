package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.thermal

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.thermal.ThermalCounterPanelFactory
import com.android.tools.sherlock.common.system.views.utils.Range
import com.android.tools.sherlock.common.system.views.utils.Units
import com.google.common.collect.ImmutableListMultimap
import org.jetbrains.annotations.VisibleForTesting
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds

object ThermalTrackBuilder : TrackBuilder {
  @VisibleForTesting
  const val GROUP_ID = "thermal_state_group"
  const val GROUP_NAME = "Thermal State"
  // Prefix shared by all thermal counters.
  private const val COUNTER_PREFIX = "sherlock.thermal."
  @VisibleForTesting
  const val HEADROOM_COUNTER = COUNTER_PREFIX + "headroom"
  @VisibleForTesting
  const val HEADROOM_FORECAST_COUNTER = COUNTER_PREFIX + "headroom.forecast"
  @VisibleForTesting
  const val STATUS_COUNTER = COUNTER_PREFIX + "status"
  // Headroom threshold counters, one per severity: `.light`, `.moderate`, `.severe`
  // (value = the absolute headroom where that severity begins).
  private const val HEADROOM_THRESHOLD_COUNTER_PREFIX = COUNTER_PREFIX + "headroom.threshold."
  private const val SEVERE_HEADROOM_THRESHOLD = 1.0 // headroom at which SEVERE throttling begins

  private const val AXIS_MAX_TO_SEVERE_RATIO = 1.2    // Top padding before axis max to avoid cropping
  /**
   * Headroom tracks are twice the default 35 px height used for the status track.
   */
  private const val HEADROOM_TRACK_HEIGHT_PX = 70.0
  @VisibleForTesting
  const val HEADROOM_TRACK_NAME = "Thermal Headroom"
  @VisibleForTesting
  const val HEADROOM_FORECAST_TRACK_NAME = "Thermal Headroom (Forecast)"
  private val FORECAST_HORIZON = 10.seconds
  @VisibleForTesting
  val HEADROOM_FORECAST_DESCRIPTION: String =
    "Headroom forecast ${FORECAST_HORIZON.inWholeSeconds} seconds ahead by PowerManager.getThermalHeadroom(${FORECAST_HORIZON.inWholeSeconds}). $SEVERE_HEADROOM_THRESHOLD is the SEVERE throttling point."
  @VisibleForTesting
  const val STATUS_TRACK_NAME = "Thermal Status"
  @VisibleForTesting
  val HEADROOM_DESCRIPTION: String =
    "Headroom reported by PowerManager.getThermalHeadroom(). $SEVERE_HEADROOM_THRESHOLD is the SEVERE throttling point."
  @VisibleForTesting
  const val STATUS_DESCRIPTION =
    "Status reported by PowerManager.getCurrentThermalStatus() (THERMAL_STATUS_*)."

  /**
   * Thermal severities with their [status] values as reported by PowerManager (THERMAL_STATUS_*).
   */
  enum class Severity(val status: Int) {
    LIGHT(1),
    MODERATE(2),
    SEVERE(3)
  }

  @VisibleForTesting
  fun thresholdCounterName(severity: Severity): String =
    HEADROOM_THRESHOLD_COUNTER_PREFIX + severity.name.lowercase(Locale.ROOT)

  /**
   * This matches every counter under the prefix, including the threshold counters.
   */
  internal fun isFrameworkThermalCounter(name: String): Boolean = name.startsWith(COUNTER_PREFIX)

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val counters = data.counters
    // With no counters at all, neither the group nor any track is added.
    if (counters == null || counters.isEmpty()) {
      return
    }
    // Counters are looked up by name in a built snapshot, while groups and tracks are still added
    // to the builder.
    val names = data.build().getCounters(CounterInfo.Type.Global)
    val headroom = findCounter(names, HEADROOM_COUNTER)
    val forecast = findCounter(names, HEADROOM_FORECAST_COUNTER)
    val status = findCounter(names, STATUS_COUNTER)
    // The group is created only if at least one thermal counter has samples, so no empty group
    // appears.
    if (headroom == null && forecast == null && status == null) {
      return
    }
    data.tracks.addLabelGroup(
      null,
      GROUP_ID,
      GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(GROUP_NAME) }, true),
      TrackKind.THERMAL
    )
    // See which threshold counters (and thus references) the device provides.
    val thresholds = getHeadroomThresholds(names)
    if (headroom != null) {
      val info = headroom.toTrackCounter(HEADROOM_TRACK_NAME, HEADROOM_DESCRIPTION, SEVERE_HEADROOM_THRESHOLD)
      addTrack(SingleCounterTrack(data.qe, info), thresholds, data, HEADROOM_TRACK_HEIGHT_PX)
    }
    if (forecast != null) {
      val info = forecast.toTrackCounter(HEADROOM_FORECAST_TRACK_NAME, HEADROOM_FORECAST_DESCRIPTION, SEVERE_HEADROOM_THRESHOLD)
      addTrack(SingleCounterTrack(data.qe, info), thresholds, data, HEADROOM_TRACK_HEIGHT_PX)
    }
    if (status != null) {
      // The status track uses the raw status values 1, 2 and 3 as reference levels, not the
      // headroom thresholds. Its axis reaches at least 3 × 1.2 = 3.6.
      val levels = Severity.entries.associateWith { it.status.toDouble() }
      val info = status.toTrackCounter(STATUS_TRACK_NAME, STATUS_DESCRIPTION, Severity.SEVERE.status.toDouble())
      addTrack(SingleCounterTrack(data.qe, info), levels, data)
    }
  }

  /**
   * Returns a filtered mapping of [Severity] to absolute headroom value. Could contain any or all. Note:
   * SEVERE always maps to 1.0, other values only when a valid threshold counter is present.
   */
  private fun getHeadroomThresholds(counters: ImmutableListMultimap<String, CounterInfo>): Map<Severity, Double> =
    Severity.entries.mapNotNull { severity ->
      val value = when (severity) {
        // SEVERE never needs a counter; it is always the fixed 1.0 reference.
        Severity.SEVERE -> SEVERE_HEADROOM_THRESHOLD
        else -> findCounter(counters, thresholdCounterName(severity))
          ?.max
          ?.takeIf { it.isFinite() && it > 0.0 && it < SEVERE_HEADROOM_THRESHOLD } // in case something went wrong
      }
      // Severities without a usable value drop out, so the map can hold one, two or three entries.
      value?.let { severity to it }
    }.toMap()

  // First counter with the given name that has any samples.
  private fun findCounter(counters: ImmutableListMultimap<String, CounterInfo>, name: String): CounterInfo? =
    counters[name].firstOrNull { it.sampleCount > 0 }

  private fun addTrack(
    track: SingleCounterTrack,
    levels: Map<Severity, Double>,
    data: PerfettoModel.Data.Builder,
    trackHeight: Double = 35.0
  ) {
    data.tracks.addTrack(
      parent = GROUP_ID,
      id = track.id,
      name = track.counter.name,
      uiFactory = TrackUiFactory.single(
        { state -> ThermalCounterPanelFactory.withLevels(state, track, levels, trackHeight) },
        true,
        truncate = RenderContext.Truncate.RIGHT
      ),
      summary = false,
      kind = TrackKind.THERMAL
    )
  }

  /** Copies the counter with a display name and description, no unit, and an axis range reaching [severe]. */
  private fun CounterInfo.toTrackCounter(name: String, description: String, severe: Double) =
    copy(
      name = name,
      description = description,
      unit = Units.NONE,       // headroom and status values are unitless
      range = axisRange(range, severe)
    )

  // Pins the axis floor at or below 0 and keeps the top at least a padded margin above the severe level.
  @VisibleForTesting
  fun axisRange(range: Range, severe: Double) = Range(
    min = min(range.min, 0.0),
    max = max(range.max, severe * AXIS_MAX_TO_SEVERE_RATIO)
  )
}
