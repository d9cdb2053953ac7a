/*
 * Reads the battery's capacity, charge and current as one combined counter track. The base class
 * runs the SQL, which gives one row per sample time with the latest value of each counter. The
 * parser passed to it turns columns 3, 4 and 5 of each row into a BatterySummaryDatum. Values
 * wraps one row or a merged list of entries and shows them in a BatterySelectionView. The
 * constructor takes all three counters as non-null, and getBatteryCounterData with
 * BatteryCounterData.isAnyNull lets a caller find them by name and check that none is missing.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.battery

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CombinedCountersTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.battery.BatterySelectionView
import java.awt.Component

/**
 * The battery's capacity (%), remaining charge (µAh) and current (µA, negative while charging),
 * read together from the three global battery counters.
 */
class BatterySummaryTrack(qe: QueryEngine, capacity: CounterInfo, charge: CounterInfo, current: CounterInfo) :
  CombinedCountersTrack<BatterySummaryTrack.BatterySummaryDatum, BatterySummaryTrack.Values>(
    qe,
    "battery_summary",
    listOf(Column.createColumn(capacity), Column.createColumn(charge), Column.createColumn(current)),
    CounterInfo.needQuantize(capacity, charge, current),
    { row -> BatterySummaryDatum(row.getDouble(3), row.getDouble(4), row.getDouble(5)) },
  ) {

  // A selection starts from no entries, and the base class's getSelection folds each overlapping
  // row into this value with combine.
  override fun getEmptyValues(): Values = Values(emptyList())

  // The parser given to the constructor always builds a datum, so the `!!` only narrows the type;
  // the datum's fields follow the column order capacity, charge, current.
  override fun createValues(row: QueryEngine.Row, parser: (QueryEngine.Row) -> BatterySummaryDatum?): Values =
    Values(row) { parser(it)!! }

  data class BatterySummaryDatum(val capacity: Double, val charge: Double, val current: Double)

  /** The battery counters of a trace; any of them may be missing. */
  data class BatteryCounterData(val capacity: CounterInfo?, val charge: CounterInfo?, val current: CounterInfo?) {
    /**
     * True when any of the three counters was not found, since the track's constructor accepts
     * only non-null counters.
     */
    val isAnyNull: Boolean
      get() = capacity == null || charge == null || current == null
  }

  // Built either from one query row through the parser or from a list of entries already read.
  class Values : CounterTrack.Values<BatterySummaryDatum> {
    constructor(row: QueryEngine.Row, parser: (QueryEngine.Row) -> BatterySummaryDatum) : super(row, parser)
    constructor(entries: List<Value<BatterySummaryDatum>>) : super(entries)

    override val title: String = "Battery"

    /**
     * The view is built from this object; the values argument is not read.
     */
    override fun createUi(state: PerfettoTraceState, values: CounterTrack.Values<BatterySummaryDatum>): Component =
      BatterySelectionView(state, this)

    /**
     * Builds this same subclass from entries, so values built from a list keep the "Battery" title
     * and the battery view.
     */
    override fun createValues(entries: List<Value<BatterySummaryDatum>>): CounterTrack.Values<BatterySummaryDatum> =
      Values(entries)
  }

  companion object {
    /**
     * Only global counters with exactly these names are picked up by getBatteryCounterData.
     */
    const val CAPACITY_COUNTER_NAME = "batt.capacity_pct"
    const val CHARGE_COUNTER_NAME = "batt.charge_uah"
    const val CURRENT_COUNTER_NAME = "batt.current_ua"

    /** The global battery counters of [data] that hold samples, by name. */
    fun getBatteryCounterData(data: PerfettoModel.Data): BatteryCounterData {
      // Counters with no samples are dropped first, so a name whose only counter is empty yields
      // null, as a name with no counter does.
      val counters = data.counters.values.filter { it.type == CounterInfo.Type.Global && it.sampleCount > 0 }
      // find takes the first match, so if two global counters share a name, the first in the map's
      // value order is used.
      return BatteryCounterData(
        capacity = counters.find { it.name == CAPACITY_COUNTER_NAME },
        charge = counters.find { it.name == CHARGE_COUNTER_NAME },
        current = counters.find { it.name == CURRENT_COUNTER_NAME },
      )
    }
  }
}
