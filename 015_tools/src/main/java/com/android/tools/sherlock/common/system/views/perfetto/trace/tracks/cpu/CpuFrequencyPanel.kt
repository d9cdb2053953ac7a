package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuFrequencyTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel

/** A CPU frequency track draws as a counter whose y axis is labelled with the highest frequency. */
@Suppress("FunctionName")
fun CpuFrequencyPanel(state: PerfettoTraceState, track: CpuFrequencyTrack): SimpleCounterPanel =
  SimpleCounterPanel(state, track, labelYAxisMax = true)
