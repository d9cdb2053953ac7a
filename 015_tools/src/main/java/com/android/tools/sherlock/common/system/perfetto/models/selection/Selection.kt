package com.android.tools.sherlock.common.system.perfetto.models.selection

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.MultipleSelectionView
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.awt.Component
import java.util.NavigableMap
import java.util.TreeMap
import java.util.function.BiConsumer

/**
 * Selected entities of one [Kind] (for example CPU slices or counter values). Selections of the same
 * kind are merged with [combine].
 */
interface Selection<T : Selection<T>> {
  /** The name shown for this selection, for example as a tab title. */
  val title: String

  /** The number of selected entities. */
  val count: Int

  /** The time covered by the selected entities. */
  val timeRange: TimeSpan

  fun isEmpty(): Boolean = count == 0

  /** Whether the entity with the given id is selected. */
  operator fun contains(key: Long): Boolean

  /** Returns the selection holding the entities of both this and [other]. */
  fun combine(other: T): T

  /** Builds the details view of this selection, or null when there is nothing to show. */
  fun buildUi(state: PerfettoTraceState): Component?

  /** The kinds of selectable entities, in the order their tabs are shown. */
  @Suppress("EnumEntryName")
  enum class Kind {
    cpu,
    thread,
    async,
    gpu,
    counter,
    stackedCounter,
    memorySnapshot,
    wakelock,
    startup,
    jankCuj,
    frameEvents,
  }

  /** A selection with nothing in it, of any kind. */
  object Empty : Selection<Empty> {
    override val title = ""
    override val count = 0
    override val timeRange = TimeSpan.ZERO
    override fun isEmpty() = true
    override fun contains(key: Long) = false
    override fun combine(other: Empty) = this
    override fun buildUi(state: PerfettoTraceState): Component? = null
  }

  /** The selections of every kind, kept in [Kind] order. */
  class Selections(private val selections: NavigableMap<Kind, Selection<*>>) {
    constructor(type: Kind, selection: Selection<*>) : this(TreeMap<Kind, Selection<*>>().apply { put(type, selection) })

    /** Returns the selection of the given kind, or an empty one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Selection<T>> getSelection(type: Kind): T = (selections[type] ?: emptySelection<T>()) as T

    /** Merges [selection] into the selection of the same kind. */
    fun addSelection(type: Kind, selection: Selection<*>) {
      val old = selections[type]
      selections[type] = if (old == null) selection else combine(old, selection)
    }

    fun forEach(action: BiConsumer<Kind, Selection<*>>) = selections.forEach(action)

    /** The time covered by all the selections together. */
    val timeRange: TimeSpan
      get() {
        val ranges = selections.values.filterNot { it.isEmpty() }.map { it.timeRange }
        if (ranges.isEmpty()) return TimeSpan.ZERO
        return TimeSpan(ranges.minOf { it.startNs }, ranges.maxOf { it.endNs })
      }

    fun isEmpty(): Boolean = selections.values.all { it.isEmpty() }

    /** One kind shows its own view; several kinds show one tab each. */
    fun buildUi(state: PerfettoTraceState): Component? {
      val nonEmpty = selections.filterValues { !it.isEmpty() }
      return when (nonEmpty.size) {
        0 -> null
        1 -> nonEmpty.values.first().buildUi(state)
        else -> MultipleSelectionView(TreeMap(nonEmpty), state)
      }
    }

    fun clone(): Selections = Selections(TreeMap(selections))
  }

  /** Collects selections that are still being computed and merges them per kind once all are done. */
  class CombiningBuilder {
    private val kinds = mutableListOf<Kind>()
    private val futures = mutableListOf<ListenableFuture<out Selection<*>>>()

    fun add(type: Kind, selection: ListenableFuture<out Selection<*>>) {
      kinds.add(type)
      futures.add(selection)
    }

    fun build(): ListenableFuture<Selections> =
      Futures.transform(
        Futures.allAsList(futures),
        { results ->
          val selections = Selections(TreeMap())
          results.forEachIndexed { i, selection ->
            if (selection != null && !selection.isEmpty()) selections.addSelection(kinds[i], selection)
          }
          selections
        },
        MoreExecutors.directExecutor(),
      )
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <T : Selection<T>> emptySelection(): T = Empty as T

    @Suppress("UNCHECKED_CAST")
    private fun combine(a: Selection<*>, b: Selection<*>): Selection<*> = combineSameKind(a as Selection<Empty>, b)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Selection<T>> combineSameKind(a: Selection<T>, b: Selection<*>): Selection<*> = a.combine(b as T)
  }
}
