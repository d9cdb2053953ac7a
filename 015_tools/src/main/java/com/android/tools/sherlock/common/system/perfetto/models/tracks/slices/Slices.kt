package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.KeyValueGridPanel
import com.intellij.ui.components.JBScrollPane
import java.awt.Component

/**
 * Selected slices, read from the rows of a slice query ([StandardSliceColumns] first). A single
 * slice also has its args and flows.
 */
open class Slices(override val title: String) : Selection<Slices> {
  val ids = mutableListOf<Long>()
  val startsNs = mutableListOf<Long>()
  val durationsNs = mutableListOf<Long>()
  val categories = mutableListOf<String>()
  val names = mutableListOf<String>()
  val depths = mutableListOf<Int>()
  /** The parent slice's id, -1 for a top-level slice. */
  val parentIds = mutableListOf<Long>()
  val argSetIds = mutableListOf<Long>()
  /** The slice's own time: its duration less its children's (the duration where not known). */
  val selfDurationsNs = mutableListOf<Long>()
  /** Each slice's args and flows; known for a single selected slice, empty otherwise. */
  val argsets = mutableListOf<ArgSet>()
  val flows = mutableListOf<SliceFlows>()
  /** The ids held, for finding a slice fast. */
  protected val sliceKeys = mutableSetOf<Long>()

  /** The args of the first slice. */
  val args: ArgSet
    get() = argsets.firstOrNull() ?: ArgSet.EMPTY

  /** The standard columns of every slice query, in their order. */
  enum class StandardSliceColumns(override val colName: String) : SliceColumn {
    ID("id"),
    TS("ts"),
    DUR("dur"),
    CATEGORY("category"),
    NAME("name"),
    DEPTH("depth"),
    ARG_SET_ID("arg_set_id"),
    PARENT_ID("parent_id");

    override val columnIndex: Int
      get() = ordinal
  }

  /** One slice, with its args and flows. */
  constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows, title: String) : this(title) {
    add(row, args, flows)
  }

  /** The slices of all rows. */
  constructor(result: QueryEngine.Result, title: String) : this(title) {
    result.forEachRow { _, row -> add(row, ArgSet.EMPTY, SliceFlows.EMPTY) }
  }

  private fun add(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) {
    argSetIds.add(if (row.isNull(StandardSliceColumns.ARG_SET_ID.columnIndex)) -1 else row.getLong(StandardSliceColumns.ARG_SET_ID.columnIndex))
    val dur = row.getLong(StandardSliceColumns.DUR.columnIndex)
    add(
      row.getLong(StandardSliceColumns.ID.columnIndex),
      row.getLong(StandardSliceColumns.TS.columnIndex),
      dur,
      if (row.isNull(StandardSliceColumns.CATEGORY.columnIndex)) "" else row.getString(StandardSliceColumns.CATEGORY.columnIndex),
      if (row.isNull(StandardSliceColumns.NAME.columnIndex)) "" else row.getString(StandardSliceColumns.NAME.columnIndex),
      row.getInt(StandardSliceColumns.DEPTH.columnIndex),
      if (row.isNull(StandardSliceColumns.PARENT_ID.columnIndex)) -1 else row.getLong(StandardSliceColumns.PARENT_ID.columnIndex),
      dur,
      args,
      flows,
    )
  }

  /** Adds one slice to every list. */
  protected fun add(
    id: Long,
    startNs: Long,
    durationNs: Long,
    category: String,
    name: String,
    depth: Int,
    parentId: Long,
    selfDurationNs: Long,
    argset: ArgSet,
    flows: SliceFlows,
  ) {
    ids.add(id)
    sliceKeys.add(id)
    startsNs.add(startNs)
    durationsNs.add(durationNs)
    categories.add(category)
    names.add(name)
    depths.add(depth)
    parentIds.add(parentId)
    selfDurationsNs.add(selfDurationNs)
    argsets.add(argset)
    this.flows.add(flows)
    if (argSetIds.size < ids.size) argSetIds.add(-1)
  }

  override val count: Int
    get() = ids.size

  override fun isEmpty(): Boolean = ids.isEmpty()

  override fun contains(key: Long): Boolean = key in sliceKeys

  /** Both sets of slices; slices already here are not added twice. Args and flows are dropped. */
  override fun combine(other: Slices): Slices {
    if (other.isEmpty()) return this
    if (isEmpty()) return other
    val combined = Slices(title)
    for (source in listOf(this, other)) {
      for (i in source.ids.indices) {
        if (source.ids[i] in combined.sliceKeys) continue
        combined.argSetIds.add(source.argSetIds[i])
        combined.add(
          source.ids[i], source.startsNs[i], source.durationsNs[i], source.categories[i], source.names[i],
          source.depths[i], source.parentIds[i], source.selfDurationsNs[i], source.argsets[i], source.flows[i],
        )
      }
    }
    return combined
  }

  /** From the first start to the last end; a slice that did not end (-1) counts as an instant. */
  override val timeRange: TimeSpan
    get() {
      if (isEmpty()) return TimeSpan.ZERO
      val start = startsNs.min()
      val end = ids.indices.maxOf { startsNs[it] + maxOf(durationsNs[it], 0) }
      return TimeSpan(start, end)
    }

  /** One slice shows its fields and args; several show one line each. */
  override fun buildUi(state: PerfettoTraceState): Component? {
    if (isEmpty()) return null
    val panel = KeyValueGridPanel()
    panel.addTitle(if (count == 1) names[0] else "$title ($count)")
    if (count == 1) {
      val start = startsNs[0] - state.traceTime.startNs
      panel.addRow("Start:", TimeSpan.timeToString(start))
      panel.addRow("Duration:", if (durationsNs[0] < 0) "Did not end" else TimeSpan.timeToString(durationsNs[0]))
      if (categories[0].isNotEmpty()) panel.addRow("Category:", categories[0])
      panel.addRow("Depth:", depths[0].toString())
      panel.addRow("Slice id:", ids[0].toString())
      for ((key, value) in args.getEntries()) panel.addRow("$key:", value.toString())
    } else {
      for (i in ids.indices) {
        val duration = if (durationsNs[i] < 0) "Did not end" else TimeSpan.timeToString(durationsNs[i])
        panel.addRow(names[i], "$duration at ${TimeSpan.timeToString(startsNs[i] - state.traceTime.startNs)}")
      }
    }
    return JBScrollPane(panel)
  }
}
