package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemorySnapshotTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.utils.Units
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeColumnInfo
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.util.Collections
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.table.TableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import org.jetbrains.annotations.VisibleForTesting

class VulkanMemorySnapshotSelectionView(
  state: PerfettoTraceState,
  selection: VulkanMemorySnapshotTrack.Snapshots,
) : SelectionDetailsView<VulkanMemorySnapshotTrack.Snapshots>(state, selection) {

  /**
   * Without a snapshot there is nothing per-snapshot to show, so the single view is skipped.
   */
  override fun showsSingleSelectionView(selection: VulkanMemorySnapshotTrack.Snapshots) =
    selection.snapshot != null

  override fun createSingleSelectionView(
    state: PerfettoTraceState,
    selection: VulkanMemorySnapshotTrack.Snapshots,
  ): JComponent {
    // minOf and maxOf throw on an empty list, so points must hold at least one point.
    val selectionStartNs = selection.points.minOf { it.timestampNs }
    val selectionEndNs = selection.points.maxOf { it.timestampNs }

    val snapshot = selection.snapshot
    val allocations = snapshot?.allocations
    val debugNames = snapshot?.debugNames ?: emptyMap()

    val treeRoot = DefaultMutableTreeNode(TREE_ROOT_TEXT)
    // Null when the allocations could not be read; the Total Memory entry is then skipped.
    val totalBytes = allocations?.let { buildTreeNodes(it, treeRoot, debugNames) }

    // Summary of the selected time range and the total memory.
    val summary = SingleSelectionViewBuilder.createKeyValueGroup("Snapshot Summary")
    // Times are shown relative to the trace start, not as absolute timestamps.
    val selectionEndFromStart = selectionEndNs - state.traceTime.startNs
    summary.addEntry(
      "Time:",
      if (selectionStartNs == selectionEndNs) {
        TimeSpan.timeToString(selectionEndFromStart)
      } else {
        TimeSpan.timeToString(selectionStartNs - state.traceTime.startNs) +
          " - " +
          TimeSpan.timeToString(selectionEndFromStart)
      },
    )
    // Total memory before and after the selection, with the signed change in parentheses.
    if (snapshot != null && totalBytes != null) {
      val beforeBytes = snapshot.before.sumOf { it.size }
      val change = totalBytes - beforeBytes
      // Only zero or positive changes get an explicit plus. For example, 3_000_000 bytes before
      // and 5_000_000 after give a change of 2_000_000 shown with "+".
      val sign = if (change >= 0) "+" else ""
      summary.addEntry(
        "Total Memory:",
        Units.numBytesToMbString(beforeBytes) +
          " → " +
          Units.numBytesToMbString(totalBytes) +
          " ($sign${Units.numBytesToMbString(change)})",
      )
    }
    val summaryPanel =
      SingleSelectionViewBuilder()
        .addColumn(SingleSelectionViewBuilder.createColumnContent().addKeyValueGroup(summary))
        .buildView()

    // The snapshot's parts are only shown when its allocations could be read.
    val detailed = snapshot?.takeIf { allocations != null }
    // Each tab gets its own tree; the roots are kept index-matched to the tabs so the sunburst
    // knows which model to show.
    val roots = mutableListOf<DefaultMutableTreeNode>()
    val tabs =
      JBTabbedPane().apply {
        tabComponentInsets = JBUI.emptyInsets()

        fun addAllocationsTab(
          tab: Tab,
          rows: List<VulkanMemoryAllocations.Allocation>?,
          emptyText: String,
          tabRoot: DefaultMutableTreeNode? = null,
        ) {
          // A prebuilt root wins; otherwise null rows leave an empty root with no categories.
          val root =
            tabRoot
              ?: DefaultMutableTreeNode(TREE_ROOT_TEXT).also { node ->
                if (rows != null) buildTreeNodes(rows, node, debugNames)
              }
          roots.add(root)
          // A count is shown only when the rows could be read, so an unreadable tab shows no
          // misleading "(0)".
          val title = if (rows != null) "${tab.title} (${rows.size})" else tab.title
          addTab(title, createTreeTablePane(root, rows, emptyText))
        }

        addAllocationsTab(Tab.BEFORE, detailed?.before, NO_ALLOCATIONS_BEFORE_TEXT)
        addAllocationsTab(Tab.ALLOCATIONS, detailed?.allocated, NO_ALLOCATED_TEXT)
        addAllocationsTab(Tab.DEALLOCATIONS, detailed?.freed, NO_FREED_TEXT)
        addAllocationsTab(Tab.CHANGES, detailed?.changes, NO_CHANGES_TEXT)
        // Reuses the tree already built for the total, so the After allocations are grouped only
        // once.
        addAllocationsTab(Tab.AFTER, allocations, NO_ACTIVE_ALLOCATIONS_TEXT, treeRoot)
        // Tabs are added in the same order as Tab is declared, so an ordinal doubles as a tab
        // index; reordering the addAllocationsTab calls without reordering Tab breaks this.
        selectedIndex = Tab.AFTER.ordinal
      }
    val chart = VulkanMemorySunburstChart()
    // Switch the chart's model along with the selected tab.
    tabs.addChangeListener { chart.setModel(roots[tabs.selectedIndex]) }
    // selectedIndex was set inside apply before the listener existed, so the first model has to be
    // set by hand.
    chart.setModel(roots[tabs.selectedIndex])

    // The proportion is saved under this key so the divider position persists.
    val splitter = JBSplitter(false, SPLITTER_PROPORTION_KEY, SPLITTER_PROPORTION)
    splitter.setFirstComponent(tabs)
    splitter.setSecondComponent(chart)

    return BorderLayoutPanel().addToTop(summaryPanel).addToCenter(splitter)
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: VulkanMemorySnapshotTrack.Snapshots,
  ): TableModel =
    SelectionTable.SelectionTableModel(mapOf("Time (ms)" to Double::class.javaObjectType)).also {
      model ->
      selection.points.forEach { point ->
        val timeMs = (point.timestampNs - state.traceTime.startNs) / 1_000_000.0
        model.addRow(arrayOf(timeMs))
      }
    }

  /** A tree row's user object; supplies the tree text, the share bar and the column values. */
  @VisibleForTesting
  sealed interface Row {
    val treeText: String
    val share: Int
    val memoryObjectId: String
    val offset: String
    val size: String
    val threadName: String
    val debugName: String
  }

  /** A top level node that groups the allocations of one category. */
  @VisibleForTesting
  data class CategoryRow(val group: CategoryGroup) : Row {
    /**
     * For example, one entry gives "(1 allocation)" and three give "(3 allocations)".
     */
    override val treeText: String
      get() =
        "${group.name} (${group.entries.size} allocation${if (group.entries.size == 1) "" else "s"})"

    override val share: Int
      get() = group.share

    override val memoryObjectId: String
      get() = ""

    override val offset: String
      get() = ""

    override val size: String
      get() = Units.numBytesToMbString(group.bytes, false)

    override val threadName: String
      get() = ""

    override val debugName: String
      get() = ""

    /**
     * The tree cell text comes from toString, so it must match treeText.
     */
    override fun toString() = treeText
  }

  /** A single allocation node, one row per allocation. */
  @VisibleForTesting
  data class AllocationRow(val entry: AllocationEntry) : Row {
    private val allocation: VulkanMemoryAllocations.Allocation
      get() = entry.allocation

    override val treeText: String
      get() = allocation.objectHandle.toHex()

    override val share: Int
      get() = entry.share

    override val memoryObjectId: String
      get() = allocation.memoryObjectId.toHex()

    // Device memory allocations show no offset.
    override val offset: String
      get() =
        if (allocation.source == VulkanMemoryAllocations.Source.DEVICE_MEMORY) ""
        else allocation.offset.toHex()

    override val size: String
      get() = Units.numBytesToMbString(allocation.size, false)

    override val threadName: String
      get() = allocation.threadName

    override val debugName: String
      get() = entry.debugName ?: ""

    override fun toString() = treeText
  }

  private class ShareBarPrototype(val text: String, val share: Int) {
    override fun toString() = text // render the prototype's text
  }

  // A column showing one value of the node's Row.
  private class RowColumnInfo(
    name: String,
    private val prototypeValue: String? = null,
    private val extractor: (Row) -> String,
  ) : ColumnInfo<DefaultMutableTreeNode, String>(name) {
    /**
     * Nodes without a Row, such as the root, show an empty cell.
     */
    override fun valueOf(node: DefaultMutableTreeNode): String =
      (node.userObject as? Row)?.let(extractor).orEmpty()

    override fun getPreferredStringValue(): String? = prototypeValue
  }

  // A small bar filled to a percentage, labelled with that percentage.
  private class ShareIcon(private val percent: Int) : Icon {
    override fun getIconWidth() = JBUI.scale(SHARE_BAR_WIDTH)

    override fun getIconHeight() = JBUI.scale(SHARE_BAR_HEIGHT)

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      // Works on a copy so the color, font and antialiasing changes don't leak into the caller's
      // Graphics; the copy is disposed even if painting throws.
      val g2 = g.create() as Graphics2D
      try {
        GraphicsUtil.setupAntialiasing(g2)
        g2.color = SHARE_BAR_BACKGROUND
        g2.fillRect(x, y, iconWidth, iconHeight)
        g2.color = SHARE_BAR_FILL
        // The fill is clamped to 0..100 but the label shows the raw percent. With a width of 40,
        // 25 percent fills 10 px.
        g2.fillRect(x, y, iconWidth * percent.coerceIn(0, 100) / 100, iconHeight)
        g2.color = JBColor.border()
        // Width and height minus one keep the outline inside the icon's bounds.
        g2.drawRect(x, y, iconWidth - 1, iconHeight - 1)
        val label = "$percent%"
        g2.font = JBUI.Fonts.smallFont()
        g2.color = JBColor.foreground()
        val metrics = g2.fontMetrics
        g2.drawString(
          label,
          x + (iconWidth - metrics.stringWidth(label)) / 2,
          y + (iconHeight - metrics.height) / 2 + metrics.ascent,
        )
      } finally {
        g2.dispose()
      }
    }
  }

  // Shows each row's share as a bar icon in front of its text.
  private class ShareTreeCellRenderer : ColoredTreeCellRenderer() {
    override fun customizeCellRenderer(
      tree: JTree,
      value: Any,
      selected: Boolean,
      expanded: Boolean,
      leaf: Boolean,
      row: Int,
      hasFocus: Boolean,
    ) {
      val userObject = (value as? DefaultMutableTreeNode)?.userObject
      // Rows and the measuring prototype get a share bar; any other node, such as the root, gets
      // none.
      icon =
        (userObject as? Row)?.share?.let(::ShareIcon)
          ?: (userObject as? ShareBarPrototype)?.share?.let(::ShareIcon)
      // The node's text comes from its user object's toString, which is why the rows and the
      // prototype override it.
      append("$value")
    }
  }

  @VisibleForTesting
  enum class Tab(val title: String) {
    BEFORE("Before"),
    ALLOCATIONS("Allocations"),
    DEALLOCATIONS("Deallocations"),
    CHANGES("Changes"),
    AFTER("After"),
  }

  companion object {
    // Empty-state texts for the allocation tables.
    @VisibleForTesting const val NO_SNAPSHOT_TEXT = "Could not read allocation records from this trace"
    @VisibleForTesting const val NO_ACTIVE_ALLOCATIONS_TEXT = "No active allocations at this timestamp"
    private const val NO_ALLOCATIONS_BEFORE_TEXT = "No active allocations before the selection"
    private const val NO_ALLOCATED_TEXT = "Nothing was allocated within the selection"
    private const val NO_FREED_TEXT = "Nothing was freed within the selection"
    private const val NO_CHANGES_TEXT = "No allocations changed within the selection"

    // Column headers.
    @VisibleForTesting const val TREE_COLUMN_NAME = "Object Handle"
    @VisibleForTesting const val MEMORY_OBJECT_ID_COLUMN_NAME = "Memory Object ID"
    @VisibleForTesting const val OFFSET_COLUMN_NAME = "Offset"
    @VisibleForTesting const val SIZE_COLUMN_NAME = "Size (MB)"
    @VisibleForTesting const val THREAD_COLUMN_NAME = "Thread"
    @VisibleForTesting const val DEBUG_NAME_COLUMN_NAME = "Debug Name"
    // Text of the hidden tree root.
    private const val TREE_ROOT_TEXT = "Memory Allocations"

    // Index of the tree column.
    private const val TREE_COLUMN = 0

    // The categories are expanded up front when there are at most this many allocations.
    @VisibleForTesting const val MAX_ALLOCATIONS_TO_EXPAND = 20

    private const val COLUMN_PADDING = 16

    // Prototype that sizes the hex columns; 0x plus 16 hex digits, wide enough for any handle
    private val HEX_COLUMN_PROTOTYPE = "0x" + "D".repeat(16)

    // Key under which the splitter's proportion is saved
    private const val SPLITTER_PROPORTION_KEY = "sherlock.vulkan.memory.snapshot.splitter"
    private const val SPLITTER_PROPORTION = 0.65f

    private val SHARE_BAR_FILL = JBColor(0xF5A623, 0xB8741A) // light/dark fill keeps it readable
    private val SHARE_BAR_BACKGROUND = JBColor(0xF2F2F2, 0x3C3F41)

    private const val SHARE_BAR_WIDTH = 40

    private const val SHARE_BAR_HEIGHT = 14

    /**
     * A negative value prints its two's complement, which still fits within the 16-digit
     * prototype.
     */
    private fun Long.toHex() = "0x%X".format(this)

    private val COLUMNS =
      arrayOf<ColumnInfo<*, *>>(
        TreeColumnInfo(TREE_COLUMN_NAME),
        RowColumnInfo(MEMORY_OBJECT_ID_COLUMN_NAME, HEX_COLUMN_PROTOTYPE, Row::memoryObjectId),
        RowColumnInfo(OFFSET_COLUMN_NAME, HEX_COLUMN_PROTOTYPE, Row::offset),
        RowColumnInfo(SIZE_COLUMN_NAME, extractor = Row::size),
        RowColumnInfo(THREAD_COLUMN_NAME, extractor = Row::threadName),
        RowColumnInfo(DEBUG_NAME_COLUMN_NAME, extractor = Row::debugName),
      )

    /**
     * Adds one category node per group, with its allocations below it, and returns the total
     * bytes of all groups.
     */
    @VisibleForTesting
    internal fun buildTreeNodes(
      allocations: List<VulkanMemoryAllocations.Allocation>,
      rootNode: DefaultMutableTreeNode,
      debugNames: Map<VulkanMemoryAllocations.DebugNameKey, String> = emptyMap(),
    ): Long {
      val groups = groupAllocations(allocations, debugNames)
      for (group in groups) {
        val categoryNode = DefaultMutableTreeNode(CategoryRow(group))
        for (entry in group.entries) {
          categoryNode.add(DefaultMutableTreeNode(AllocationRow(entry)))
        }
        rootNode.add(categoryNode)
      }
      // This sum becomes the After total in the summary.
      return groups.sumOf { it.bytes }
    }

    /** The width of the tree column, wide enough for the visible rows and a full allocation row. */
    private fun JTree.treeColumnWidth(): Int {
      val widestStoredRow = (0 until rowCount).maxOfOrNull { row ->
        getRowBounds(row)?.let { bounds -> bounds.x + bounds.width } ?: 0
      } ?: 0
      val widestAllocation =
        allocationRowX()?.let {
          // A share of 100 makes the renderer attach the share icon, so the measured width
          // includes the bar as well as the widest hex text.
          val prototypeRow = DefaultMutableTreeNode(
            ShareBarPrototype(text = HEX_COLUMN_PROTOTYPE, share = 100)
          )
          it +
            cellRenderer
              .getTreeCellRendererComponent(this, prototypeRow, false, false, true, 0, false)
              .preferredSize
              .width
        } ?: 0

      // Rows not yet laid out report no bounds and count as 0.
      return maxOf(widestStoredRow, widestAllocation) + insets.right
    }

    /**
     * The x position of an allocation row: read from an expanded category, or else by briefly
     * expanding the category with the fewest children.
     */
    private fun JTree.allocationRowX(): Int? {
      // Only non-leaf visible rows are categories; allocation rows are leaves.
      val categoryRows =
        (0 until rowCount).filter { !model.isLeaf(getPathForRow(it).lastPathComponent) }
      // When a category is already expanded, its first child sits at the next row, so allocation
      // rows' x comes from it without touching the tree.
      categoryRows.firstOrNull { isExpanded(it) }?.let { return getRowBounds(it + 1)?.x }
      val categoryRow =
        categoryRows.minByOrNull { model.getChildCount(getPathForRow(it).lastPathComponent) }
          ?: return null
      // The smallest category is picked so the temporary expansion adds as few rows as possible;
      // collapsing right after restores the tree's expanded state.
      expandRow(categoryRow)
      val x = getRowBounds(categoryRow + 1)?.x
      collapseRow(categoryRow)
      return x
    }

    /** Sizes each column to its header, padding, and its widest content string. */
    private fun sizeColumns(table: TreeTable, root: DefaultMutableTreeNode) {
      val cellRenderer = table.getDefaultRenderer(String::class.java)

      fun textWidth(text: String, col: Int) =
        cellRenderer.getTableCellRendererComponent(table, text, false, false, 0, col)
          .preferredSize
          .width

      for (col in 0 until table.columnCount) {
        val tableColumn = table.columnModel.getColumn(col)
        // Fall back to the header's default renderer.
        val headerRenderer = tableColumn.headerRenderer ?: table.tableHeader.defaultRenderer
        val headerWidth =
          headerRenderer
            .getTableCellRendererComponent(table, tableColumn.headerValue, false, false, -1, col)
            .preferredSize
            .width

        // Reordering is disabled, so a view column index always matches its COLUMNS entry.
        val column = COLUMNS[col]

        // A prototype value sizes the column directly; otherwise every node's value is measured.
        val prototypeValue = column.preferredStringValue
        val stringWidth =
          when {
            // The tree column is different, see treeColumnWidth.
            col == TREE_COLUMN -> table.tree.treeColumnWidth()
            prototypeValue != null -> textWidth(prototypeValue, col)
            // ColumnInfo doesn't have a generic way to get the values out, only this
            // implementation.
            column is RowColumnInfo ->
              Collections.list(root.depthFirstEnumeration())
                .filterIsInstance<DefaultMutableTreeNode>()
                .map { column.valueOf(it) }
                .filter(String::isNotEmpty)
                .maxOfOrNull { textWidth(it, col) } ?: 0
            else -> 0
          }

        // Padding is scaled like the rest of the UI so it keeps its proportion on high-DPI
        // screens.
        val width = maxOf(headerWidth, stringWidth) + JBUI.scale(COLUMN_PADDING)
        tableColumn.preferredWidth = width
        // Both widths are set, since auto-resize is off and the preferred width alone would not
        // apply to a table that is already laid out.
        tableColumn.width = width
      }
    }
  }

  private fun createTreeTablePane(
    root: DefaultMutableTreeNode,
    allocations: List<VulkanMemoryAllocations.Allocation>?,
    emptyText: String,
  ): JComponent {
    val table = TreeTable(ListTreeTableModelOnColumns(root, COLUMNS)).apply {
      // Keeps the computed column widths instead of squeezing them to fit; wide tables scroll
      // horizontally.
      autoResizeMode = JTable.AUTO_RESIZE_OFF
      setRootVisible(false) // root hidden but the categories shown at first level
      tree.showsRootHandles = true // show expand handles
      tableHeader.reorderingAllowed = false
      setShowGrid(false)
      // Null is "could not read this trace", anything else gets its own empty state.
      this.emptyText.text = allocations?.let { emptyText } ?: NO_SNAPSHOT_TEXT
      setTreeCellRenderer(ShareTreeCellRenderer())
    }

    // Expand the root, and the categories too when there are only a few allocations.
    table.tree.expandPath(TreePath(root.path))
    // Exactly 20 allocations still expand and 21 do not. Null allocations expand no categories.
    if (allocations != null && allocations.size <= MAX_ALLOCATIONS_TO_EXPAND) {
      root.children().toList().filterIsInstance<DefaultMutableTreeNode>().forEach {
        table.tree.expandPath(TreePath(it.path))
      }
    }
    // Sized last, since the tree column width depends on the expanded rows.
    sizeColumns(table, root)

    // No borders on the scroll pane or its viewport.
    return JBScrollPane(table).apply {
      border = JBUI.Borders.empty()
      viewportBorder = JBUI.Borders.empty()
    }
  }
}
