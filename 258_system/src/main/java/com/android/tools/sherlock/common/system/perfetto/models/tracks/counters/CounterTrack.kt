package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track.DataRequest
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine.Row
import java.awt.Component
import kotlin.math.max
import kotlin.math.min

/** A counter values track that can show counter values over time. */
object CounterTrack {

  /** Raw data container for the counter view. */
  open class Data<T>(request: DataRequest, private val rowParser: (Row) -> T) :
    Track.Data(request) {
    /** Represents a counter value at a given timestamp and for a given counter. */
    data class Datum<T>(val counterId: Long, val timestamp: Long, val value: T)

    /** List of counter data entries. */
    val entries: MutableList<Datum<T>> = mutableListOf()

    /** Adds a counter datum entry to the list. */
    fun add(row: Row) {
      /**
       * Column 0 is the counter ID and column 1 the timestamp; rowParser reads the value from the
       * same row, so queries must keep this column order.
       */
      entries.add(
        Datum(counterId = row.getLong(0), timestamp = row.getLong(1), value = rowParser(row))
      )
    }

    /** Copies the last counter value with a new timestamp. */
    fun copyLast(time: Long) {
      // Keeps the counter ID and value and changes only the timestamp. Throws
      // NoSuchElementException if no entry has been added yet.
      entries.add(entries.last().copy(timestamp = time))
    }
  }

  /** A selection for counter slices, like counter slice selection. */
  abstract class Values<K>(entries: List<Value<K>>) : Selection<Values<K>> {
    /** Represents a counter value at a given timestamp and for a given counter. */
    data class Value<K>(val id: Long, val timestampNs: Long, val durationNs: Long, val value: K)

    /** The selected entries, copied from the given list. */
    val entries: List<Value<K>> = ArrayList(entries)

    /** The number of selected entries. */
    override val count: Int
      get() = entries.size

    /** Builds the UI for this selection, given the trace state. */
    protected abstract fun createUi(state: PerfettoTraceState, values: Values<K>): Component

    /** Creates the Values instance. */
    protected abstract fun createValues(entries: List<Value<K>>): Values<K>

    /** Returns true if the values contain a datum with the same ID. */
    override fun contains(key: Long): Boolean {
      return entries.any { entry -> entry.id == key }
    }

    /** Combines this selection with another one. */
    override fun combine(other: Values<K>): Values<K> {
      // When one side is empty, the other instance is returned as is rather than rebuilt through
      // createValues.
      if (entries.isEmpty()) return other
      if (other.entries.isEmpty()) return this

      // Deduplicates by ID: on a clash, this selection's entry wins. The result lists this
      // selection's entries first, then the new ones from other. IDs repeated inside other itself
      // are not removed.
      val existingIds = entries.map { it.id }.toSet()
      val newEntries = other.entries.filter { it.id !in existingIds }
      val combinedList = entries + newEntries
      return createValues(combinedList)
    }

    /** The time interval for this selection. */
    override val timeRange: TimeSpan
      get() {
        val count = entries.size
        return if (count == 0) {
          TimeSpan.ZERO
        } else {
          // Covers the earliest start to the latest end, e.g. entries (ts 10, dur 5) and (ts 12,
          // dur 20) give 10..32.
          var minStart = Long.MAX_VALUE
          var maxEnd = Long.MIN_VALUE
          for (i in 0 until count) {
            val start = entries[i].timestampNs
            val end = start + entries[i].durationNs
            minStart = min(minStart, start)
            maxEnd = max(maxEnd, end)
          }
          TimeSpan(minStart, maxEnd)
        }
      }

    /** Builds the UI for this selection. */
    override fun buildUi(state: PerfettoTraceState): Component? {
      // An empty selection builds no UI, so createUi always gets at least one entry.
      return if (count <= 0) {
        null
      } else {
        createUi(state, this)
      }
    }

    /** Constructs a new selection with a single datum. */
    constructor(row: Row, rowToDatumParser: (counterRow: Row) -> K) : this(
      listOf(
        Value(
          id = row.getLong(0),
          timestampNs = row.getLong(1),
          durationNs = row.getLong(2),
          value = rowToDatumParser(row)
        )
      )
    )

    /** Returns true if the selection is empty. */
    override fun isEmpty(): Boolean {
      return super.isEmpty()
    }
  }
}
