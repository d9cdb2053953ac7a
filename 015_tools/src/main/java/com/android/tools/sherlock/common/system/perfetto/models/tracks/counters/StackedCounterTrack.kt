/*
 * Combines several counters into one track whose rows each hold one long per counter, taken from
 * query columns 3 onward in the order of `counters`. The parser lambda passed to the base class
 * builds a `Datum` from each row. `Values` wraps those rows together with the title and counter
 * list, so that a selection can open a `StackedCounterSelectionView`. A filtered subset of rows
 * can be rebuilt into `Values` without losing that context.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.StackedCounterSelectionView
import java.awt.Component

/** A [CombinedCountersTrack] whose selection is shown in a [StackedCounterSelectionView]. */
open class StackedCounterTrack
internal constructor(
    qe: QueryEngine,
    trackId: String,
    val trackTitle: String,
    val counters: List<CounterInfo>,
) :
    CombinedCountersTrack<StackedCounterTrack.Datum, StackedCounterTrack.Values>(
        qe,
        trackId,
        counters.map { CombinedCountersTrack.Column.createColumn(it) },
        needQuantize = CounterInfo.needQuantize(*counters.toTypedArray()),
        { Datum(LongArray(counters.size) { idx -> it.getLong(3 + idx) }) },
    ) {

    /**
     * Sets the single process of the trace data when all counters refer to the same process.
     */
    override val traceData: TrackTraceData
        get() {
            // Non-process counters map to null, so `upid` is set only when every counter is a
            // process counter with the same ref. For example, refs 5 and 5 give [5] and `upid` 5.
            // A process counter with ref 5 plus any other type gives [5, null], so `upid` is null.
            // An empty counter list also gives null.
            val refs = counters.map { if (it.type == CounterInfo.Type.Process) it.ref else null }.distinct()
            return super.traceData.copy(upid = refs.singleOrNull())
        }

    override fun getEmptyValues(): Values = Values(emptyList(), trackTitle, counters)

    override fun createValues(row: QueryEngine.Row, parser: (QueryEngine.Row) -> Datum?): Values =
        Values(row, parser, trackTitle, counters)

    // Equality and hash compare the array contents, because a data class compares array properties
    // by reference.
    data class Datum(val values: LongArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Datum
            return values.contentEquals(other.values)
        }

        override fun hashCode(): Int = values.contentHashCode()
    }

    open class Values : CounterTrack.Values<Datum> {
        private val trackTitle: String
        val counters: List<CounterInfo>

        /**
         * The parser's result is asserted non-null, so a row the parser rejects throws instead of
         * being skipped.
         */
        constructor(
            row: QueryEngine.Row,
            parser: (QueryEngine.Row) -> Datum?,
            trackTitle: String,
            counters: List<CounterInfo>,
        ) : super(row, { parser(it)!! }) {
            this.trackTitle = trackTitle
            this.counters = counters
        }

        constructor(
            entries: List<Value<Datum>>,
            trackTitle: String,
            counters: List<CounterInfo>,
        ) : super(entries) {
            this.trackTitle = trackTitle
            this.counters = counters
        }

        override val title: String
            get() = trackTitle

        override fun createUi(
            state: PerfettoTraceState,
            values: CounterTrack.Values<Datum>,
        ): Component {
            return StackedCounterSelectionView(state, this)
        }

        /**
         * Carries the title and counters over to the new instance, so the rebuilt `Values` keeps
         * the same selection view and labels.
         */
        override fun createValues(entries: List<Value<Datum>>): CounterTrack.Values<Datum> =
            Values(entries, trackTitle, counters)
    }
}
