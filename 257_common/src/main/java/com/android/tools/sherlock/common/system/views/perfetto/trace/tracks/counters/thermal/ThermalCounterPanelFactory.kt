package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.thermal

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SimpleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.thermal.ThermalTrackBuilder
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel

/** Factory for building a [SimpleCounterPanel] from a [SimpleCounterTrack]. */
object ThermalCounterPanelFactory {

  /**
   * Creates a [SimpleCounterPanel] from a given [SimpleCounterTrack] with the provided levels. The
   * levels are expected to be a map from a thermal severity level to the corresponding threshold
   * value. The severity level names will be used as labels for each rendered threshold and colours
   * will be obtained from the [Theme.Thermal] object.
   */
  fun withLevels(
    state: PerfettoTraceState,
    track: SimpleCounterTrack,
    levels: Map<ThermalTrackBuilder.Severity, Double>,
    trackHeight: Double = 35.0,
  ) =
    SimpleCounterPanel(
      state,
      track,
      referenceLines =
        levels.map { (severity, value) ->
          SimpleCounterPanel.ReferenceLine(
            value = value,
            color = Theme.Thermal.getColorForSeverity(severity),
            label = severity.name,
          )
        },
      trackHeight = trackHeight,
    )
}
