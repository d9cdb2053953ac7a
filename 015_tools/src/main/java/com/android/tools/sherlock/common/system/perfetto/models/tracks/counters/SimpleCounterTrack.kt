/*
 * Defines a counter-track contract that fetches values asynchronously, by item id or over a time
 * span, and loads chart data per request. SimpleDatum pairs a named reading with its unit and a
 * sample count, and SimpleValues carries those readings into a counters selection view.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.CountersSelectionView
import com.android.tools.sherlock.common.system.views.utils.Units
import com.google.common.util.concurrent.ListenableFuture

import java.awt.Component

interface SimpleCounterTrack : ShowsTraceData {
  val counter: CounterInfo

  fun getValue(id: Long): ListenableFuture<SimpleValues>
  fun getValues(range: TimeSpan): ListenableFuture<SimpleValues>
  fun getData(
    req: Track.DataRequest,
    onUiThread: Track.OnUiThread<CounterTrack.Data<SimpleDatum>>,
  ): CounterTrack.Data<SimpleDatum>?

  data class SimpleDatum(
    val name: String,
    val datum: Double,
    val unit: Units,
    val sampleCount: Int = 1,
  )

  class SimpleValues : CounterTrack.Values<SimpleDatum> {
    override val title = "Counters"

    // The caller-supplied parser turns each row into a SimpleDatum, so it decides which columns
    // become name, value and unit.
    constructor(row: QueryEngine.Row, parser: (row: QueryEngine.Row) -> SimpleDatum): super(row,
      parser
    )
    constructor(entries: List<Value<SimpleDatum>>): super(entries)

    override fun createUi(
      state: PerfettoTraceState,
      values: CounterTrack.Values<SimpleDatum>,
    ): Component = CountersSelectionView(state, this)

    // Builds a new SimpleValues from the given entries, so derived entry lists keep this type and
    // its counters view.
    override fun createValues(
      entries: List<Value<SimpleDatum>>,
    ): CounterTrack.Values<SimpleDatum> = SimpleValues(entries)
  }
}
