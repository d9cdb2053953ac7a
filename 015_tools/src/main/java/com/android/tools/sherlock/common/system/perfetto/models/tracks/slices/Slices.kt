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
  val parentIds = mutableListOf<Long?>()
  val argSetIds = mutableListOf<Long>()
  var args: ArgSet = ArgSet.EMPTY
    private set
  var flows: SliceFlows = SliceFlows.EMPTY
    private set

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
    add(row)
    this.args = args
    this.flows = flows
  }

  /** The slices of all rows. */
  constructor(result: QueryEngine.Result, title: String) : this(title) {
    result.forEachRow { _, row -> add(row) }
  }

  private fun add(row: QueryEngine.Row) {
    ids.add(row.getLong(StandardSliceColumns.ID.columnIndex))
    startsNs.add(row.getLong(StandardSliceColumns.TS.columnIndex))
    durationsNs.add(row.getLong(StandardSliceColumns.DUR.columnIndex))
    categories.add(if (row.isNull(StandardSliceColumns.CATEGORY.columnIndex)) "" else row.getString(StandardSliceColumns.CATEGORY.columnIndex))
    names.add(if (row.isNull(StandardSliceColumns.NAME.columnIndex)) "" else row.getString(StandardSliceColumns.NAME.columnIndex))
    depths.add(row.getInt(StandardSliceColumns.DEPTH.columnIndex))
    parentIds.add(if (row.isNull(StandardSliceColumns.PARENT_ID.columnIndex)) null else row.getLong(StandardSliceColumns.PARENT_ID.columnIndex))
    argSetIds.add(if (row.isNull(StandardSliceColumns.ARG_SET_ID.columnIndex)) -1 else row.getLong(StandardSliceColumns.ARG_SET_ID.columnIndex))
  }

  override val count: Int
    get() = ids.size

  override fun isEmpty(): Boolean = ids.isEmpty()

  override fun contains(key: Long): Boolean = key in ids

  /** Both sets of slices; slices already here are not added twice. Args and flows are dropped. */
  override fun combine(other: Slices): Slices {
    if (other.isEmpty()) return this
    if (isEmpty()) return other
    val combined = Slices(title)
    for (source in listOf(this, other)) {
      for (i in source.ids.indices) {
        if (source.ids[i] in combined.ids) continue
        combined.ids.add(source.ids[i])
        combined.startsNs.add(source.startsNs[i])
        combined.durationsNs.add(source.durationsNs[i])
        combined.categories.add(source.categories[i])
        combined.names.add(source.names[i])
        combined.depths.add(source.depths[i])
        combined.parentIds.add(source.parentIds[i])
        combined.argSetIds.add(source.argSetIds[i])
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
