/*
 * Combines several counters into one track whose rows each hold one value per counter, in the
 * order of the counters list. The row parser reads those values into a LongArray per Datum. Every
 * Values the track builds, whether from a query row or from an entry list, carries the same title,
 * counters and name formatter, and passes them on to the copies it creates and to its selection
 * view.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.StackedCounterSelectionView
import java.awt.Component

open class StackedCounterTrack(
  qe: QueryEngine,
  trackId: String,
  val trackTitle: String,
  val counters: List<CounterInfo>,
  val nameFormatter: (String) -> String = { it }
) : CombinedCountersTrack<StackedCounterTrack.Datum, StackedCounterTrack.Values>(
  qe,
  trackId,
  counters.map { CombinedCountersTrack.Column.createColumn(it) },
  CounterInfo.needQuantize(*counters.toTypedArray()),
  // Counter values follow the first three columns of the row.
  { row -> Datum(LongArray(counters.size) { i -> row.getLong(3 + i) }) }
) {
  // Even with no entries, the result keeps the title and counters, so the title still reads
  // correctly.
  override fun getEmptyValues(): Values {
    return Values(emptyList(), trackTitle, counters, nameFormatter)
  }

  override fun createValues(
    row: QueryEngine.Row,
    parser: (QueryEngine.Row) -> Datum
  ): Values {
    return Values(row, parser, trackTitle, counters, nameFormatter)
  }

  // The generated data-class equality would compare the LongArray by reference; these overrides
  // compare contents instead, so two Datum holding [1, 2] are equal and hash alike.
  data class Datum(val values: LongArray) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Datum
      return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
      return values.contentHashCode()
    }
  }

  open class Values : CounterTrack.Values<Datum> {
    private val trackTitle: String
    val counters: List<CounterInfo>
    val nameFormatter: (String) -> String

    constructor(
      row: QueryEngine.Row,
      parser: (QueryEngine.Row) -> Datum,
      trackTitle: String,
      counters: List<CounterInfo>,
      nameFormatter: (String) -> String = { it }
    ) : super(row, parser) {
      this.trackTitle = trackTitle
      this.counters = counters
      this.nameFormatter = nameFormatter
    }

    constructor(
      entries: List<Value<Datum>>,
      trackTitle: String,
      counters: List<CounterInfo>,
      nameFormatter: (String) -> String = { it }
    ) : super(entries) {
      this.trackTitle = trackTitle
      this.counters = counters
      this.nameFormatter = nameFormatter
    }

    override val title: String
      get() = trackTitle

    /**
     * The values argument is not used; the view is built from this instance.
     */
    override fun createUi(
      state: PerfettoTraceState,
      values: CounterTrack.Values<Datum>
    ): Component {
      return StackedCounterSelectionView(state, this)
    }

    /**
     * Entry subsets rebuilt here keep the title, counters and formatter of this instance.
     */
    override fun createValues(entries: List<Value<Datum>>): CounterTrack.Values<Datum> {
      return Values(entries, trackTitle, counters, nameFormatter)
    }
  }
}
