/*
 * Builds the detail view for a selection of points on a Vulkan memory snapshot track. When the
 * selection carries a snapshot, createSingleSelectionView shows a summary of the time and total
 * memory above a tree table. buildTreeNodes fills that table with allocations grouped by formatted
 * memory type. Once the tree's initial expansion is set, sizeColumns measures every column, using
 * treeColumnWidth and allocationRowX for the tree column. createMultiSelectTableModel instead
 * lists each point's time, in milliseconds from trace start.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemorySnapshotTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.utils.Units
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeColumnInfo
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.util.Collections
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.table.TableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * A selection view for points in the Vulkan memory snapshot track.
 */
internal class VulkanMemorySnapshotSelectionView(
    state: PerfettoTraceState,
    selection: VulkanMemorySnapshotTrack.Snapshots
) : SelectionDetailsView<VulkanMemorySnapshotTrack.Snapshots>(state, selection) {

    /**
     * One tree table line. Category rows fill only treeText and size, and allocation rows fill
     * every field. An empty string renders as a blank cell.
     */
    @VisibleForTesting
    data class Row(
        val treeText: String,
        val memoryObjectId: String = "",
        val offset: String = "",
        val size: String = "",
        val threadName: String = "",
        val debugName: String = ""
    ) {
        /**
         * The tree renderer displays a node by its user object's string, so this is what appears
         * in the Object Handle column.
         */
        override fun toString(): String {
            return treeText
        }
    }

    /**
     * Extracts a display string for one column from a [Row].
     */
    private class RowColumnInfo(
        name: String,
        private val widestValue: String? = null,
        private val extractor: (Row) -> String,
    ) : ColumnInfo<DefaultMutableTreeNode, String>(name) {
        /**
         * The root node holds a plain String rather than a Row, so it yields "" in every column.
         */
        override fun valueOf(node: DefaultMutableTreeNode): String {
            val row = node.userObject as? Row
            return (if (row != null) extractor(row) else null) ?: ""
        }

        /**
         * sizeColumns reads this value, and a null makes it measure the real cell contents
         * instead.
         */
        override fun getPreferredStringValue() = widestValue
    }

    override fun showsSingleSelectionView(
        selection: VulkanMemorySnapshotTrack.Snapshots
    ): Boolean = selection.snapshot != null

    override fun createSingleSelectionView(
        state: PerfettoTraceState,
        selection: VulkanMemorySnapshotTrack.Snapshots
    ): JComponent {
        // An empty selection gets an empty panel, which also guarantees last() below has a point
        // to return.
        val startPoint = selection.points.firstOrNull() ?: return JBPanel<JBPanel<*>>()
        val endPoint = selection.points.last()

        val snapshot = selection.snapshot
        val allocations = snapshot?.allocations
        val rootNode = DefaultMutableTreeNode("Memory Allocations")
        // totalMemory stays null when the snapshot has no allocation list, so the Total Memory
        // entry is skipped.
        val totalMemory = allocations?.let { buildTreeNodes(it, rootNode, snapshot.debugNames) }

        val summaryGroup = SingleSelectionViewBuilder.createKeyValueGroup("Snapshot Summary")

        // Times are relative to trace start. A single point shows one time, and several points
        // show "start - end" from the first and last points.
        val endTimeStr = TimeSpan.timeToString(endPoint.timestampNs - state.traceTime.startNs)
        summaryGroup.addEntry(
            "Time:",
            if (selection.points.size == 1) endTimeStr
            else TimeSpan.timeToString(startPoint.timestampNs - state.traceTime.startNs) + " - " + endTimeStr
        )
        totalMemory?.let { summaryGroup.addEntry("Total Memory:", Units.numBytesToString(it)) }

        val topPanel = SingleSelectionViewBuilder()
            .addColumn(SingleSelectionViewBuilder.createColumnContent().addKeyValueGroup(summaryGroup))
            .buildView()

        val table = TreeTable(ListTreeTableModelOnColumns(rootNode, COLUMNS)).apply {
            autoResizeMode = JTable.AUTO_RESIZE_OFF
            isRootVisible = false
            tree.showsRootHandles = true
            tableHeader.reorderingAllowed = false
            setShowGrid(true)
            gridColor = JBColor.border()
            // The empty text distinguishes unreadable allocation records (null) from a readable
            // but empty list.
            emptyText.text = if (allocations == null) {
                NO_SNAPSHOT_TEXT
            } else {
                NO_ACTIVE_ALLOCATIONS_TEXT
            }

            // The root is hidden, so it must be expanded for the categories to show. Categories
            // expand only when the total allocation count is at most 20: 20 allocations across 3
            // categories all open, while 21 stay collapsed.
            tree.expandPath(TreePath(rootNode.path))
            if (allocations != null && allocations.size <= MAX_ALLOCATIONS_TO_EXPAND) {
                Collections.list(rootNode.children()).filterIsInstance<DefaultMutableTreeNode>().forEach {
                    tree.expandPath(TreePath(it.path))
                }
            }
        }
        // This runs after the expansion above because treeColumnWidth measures the bounds of the
        // rows currently visible.
        sizeColumns(table, rootNode)

        val scrollPane = JBScrollPane(table).apply {
            // Only a top border line separates the table from the summary.
            border = JBUI.Borders.customLine(JBColor.border(), 1, 0, 0, 0)
        }

        return JBPanel<JBPanel<*>>(BorderLayout()).apply {
            add(topPanel, BorderLayout.NORTH)
            add(scrollPane, BorderLayout.CENTER)
        }
    }

    override fun createMultiSelectTableModel(
        state: PerfettoTraceState,
        selection: VulkanMemorySnapshotTrack.Snapshots
    ): TableModel {
        val model = SelectionTable.SelectionTableModel(mapOf("Time (ms)" to Double::class.javaObjectType))
        selection.points.forEach {
            // Nanoseconds become milliseconds, so a point 2,500,000 ns after trace start shows as
            // 2.5.
            model.addRow(arrayOf((it.timestampNs - state.traceTime.startNs) / 1e6))
        }
        return model
    }

    companion object {
        @VisibleForTesting
        const val NO_SNAPSHOT_TEXT = "Could not read allocation records from this trace"
        @VisibleForTesting
        const val NO_ACTIVE_ALLOCATIONS_TEXT = "No active allocations at this timestamp"
        @VisibleForTesting
        const val TREE_COLUMN_NAME = "Object Handle"
        @VisibleForTesting
        const val MEMORY_OBJECT_ID_COLUMN_NAME = "Memory Object ID"
        @VisibleForTesting
        const val OFFSET_COLUMN_NAME = "Offset"
        @VisibleForTesting
        const val SIZE_COLUMN_NAME = "Size"
        @VisibleForTesting
        const val THREAD_COLUMN_NAME = "Thread"
        @VisibleForTesting
        const val DEBUG_NAME_COLUMN_NAME = "Debug Name"
        @VisibleForTesting
        const val MAX_ALLOCATIONS_TO_EXPAND = 20

        /**
         * sizeColumns indexes COLUMNS by table column index, so the tree column must stay first in
         * COLUMNS; header reordering is disabled for the same reason.
         */
        private const val TREE_COLUMN = 0
        private const val COLUMN_PADDING = 16

        /**
         * Eighteen characters: the 0x prefix plus 16 hex digits, which is the most toHex can print
         * for a Long.
         */
        private val WIDEST_HEX = "0x" + "D".repeat(16)
        /**
         * The byte string for the largest Long serves as an upper bound on the Size column's text.
         */
        private val WIDEST_SIZE = Units.numBytesToString(Long.MAX_VALUE)

        // Columns with a widest value are sized from it; the others are sized in [sizeColumns]
        // from the actual row content.
        private val COLUMNS: Array<ColumnInfo<*, *>> = arrayOf(
            TreeColumnInfo(TREE_COLUMN_NAME),
            RowColumnInfo(MEMORY_OBJECT_ID_COLUMN_NAME, WIDEST_HEX) { it.memoryObjectId },
            RowColumnInfo(OFFSET_COLUMN_NAME, WIDEST_HEX) { it.offset },
            RowColumnInfo(SIZE_COLUMN_NAME, WIDEST_SIZE) { it.size },
            RowColumnInfo(THREAD_COLUMN_NAME) { it.threadName },
            RowColumnInfo(DEBUG_NAME_COLUMN_NAME) { it.debugName }
        )

        /**
         * Prints uppercase hex with a 0x prefix, so 255 becomes "0xFF".
         */
        private fun toHex(value: Long) = String.format("0x%X", value)

        /** Converts an allocation into a table row; device memory allocations have no offset. */
        @VisibleForTesting
        internal fun VulkanMemoryAllocations.Allocation.toRow(debugName: String? = null): Row = Row(
            treeText = toHex(objectHandle),
            memoryObjectId = toHex(memoryObjectId),
            offset = if (source == VulkanMemoryAllocations.Source.DEVICE_MEMORY) {
                ""
            } else {
                // Only non-DEVICE_MEMORY sources get an offset; device memory rows leave the cell
                // blank.
                toHex(offset)
            },
            size = Units.numBytesToString(size),
            threadName = threadName,
            debugName = debugName ?: ""
        )

        /**
         * Sizes each column of the tree table to fit its header and its widest value, plus padding.
         */
        private fun sizeColumns(
            table: TreeTable,
            rootNode: DefaultMutableTreeNode,
        ) {
            // Widths are measured with the same renderer the table uses for String cells, so they
            // match the drawn text.
            val stringRenderer = table.getDefaultRenderer(String::class.java)

            // Row 0 is passed only to obtain a configured component; just its preferred width is
            // used.
            fun textWidth(text: String, column: Int): Int =
                stringRenderer.getTableCellRendererComponent(table, text, false, false, 0, column)
                    .preferredSize.width

            for (columnIndex in 0 until table.columnCount) {
                val column = table.columnModel.getColumn(columnIndex)
                // Uses the column's own header renderer when it has one, otherwise the table
                // default; row -1 denotes the header.
                val headerWidth =
                    (column.headerRenderer ?: table.tableHeader.defaultRenderer)
                        .getTableCellRendererComponent(table, column.headerValue, false, false, -1, columnIndex)
                        .preferredSize.width
                val columnInfo = COLUMNS[columnIndex]
                val widestText = columnInfo.preferredStringValue
                // The tree column is measured from the tree's layout. Columns with a fixed widest
                // value use that value. The rest scan every node depth-first, skipping empty
                // strings and falling back to 0 when nothing remains.
                val contentWidth =
                    when {
                        columnIndex == TREE_COLUMN ->
                            treeColumnWidth(table.tree)
                        widestText != null ->
                            textWidth(widestText, columnIndex)
                        columnInfo is RowColumnInfo ->
                            Collections.list(rootNode.depthFirstEnumeration())
                                .filterIsInstance<DefaultMutableTreeNode>()
                                .map { columnInfo.valueOf(it) }
                                .filter(String::isNotEmpty)
                                .maxOfOrNull { textWidth(it, columnIndex) } ?: 0
                        else -> 0
                    }
                // For example, a header of 90 and content of 120 at 1x scale give 136. Both
                // preferred and actual widths are set because auto resize is off.
                val width = max(headerWidth, contentWidth) + JBUI.scale(COLUMN_PADDING)
                column.preferredWidth = width
                column.width = width
            }
        }

        /**
         * Computes the tree column's width as the larger of the widest visible row and an allocation
         * row holding the widest handle text.
         */
        private fun treeColumnWidth(tree: JTree): Int {
            // This is the rightmost edge among the visible rows, including their indentation; a
            // row without bounds counts as 0.
            val expandedWidth = (0 until tree.rowCount)
                .maxOfOrNull { row -> tree.getRowBounds(row)?.let { it.x + it.width } ?: 0 }
                ?: 0
            // A placeholder leaf holding WIDEST_HEX is rendered at the allocation indent, so any
            // handle fits even inside a collapsed category.
            val widestTextWidth = allocationRowX(tree)?.let { x ->
                val widestTextNode = DefaultMutableTreeNode(Row(WIDEST_HEX))
                x + tree.cellRenderer.getTreeCellRendererComponent(
                    tree, widestTextNode, false, false, true, 0, false
                ).preferredSize.width
            } ?: 0
            // The tree's right inset is added so the widest row is not clipped at the column edge.
            return max(expandedWidth, widestTextWidth) + tree.insets.right
        }

        /**
         * Returns the x position of the allocation rows, measured one row below the first expanded
         * category row. If no category is expanded, it temporarily expands the category with the
         * fewest children.
         */
        private fun allocationRowX(tree: JTree): Int? {
            // Visible non-leaf rows are the category rows, since the hidden root never occupies a
            // row.
            val categoryRows = (0 until tree.rowCount).filter { row ->
                !tree.model.isLeaf(tree.getPathForRow(row).lastPathComponent)
            }
            // The row right after an expanded category is its first child, whose x gives the
            // allocation indent.
            categoryRows.firstOrNull(tree::isExpanded)?.let { return tree.getRowBounds(it + 1)?.x }
            // Expanding the category with the fewest children adds the fewest temporary rows. With
            // no categories at all, there is no position to report.
            val smallestCategory = categoryRows.minByOrNull { row ->
                tree.model.getChildCount(tree.getPathForRow(row).lastPathComponent)
            } ?: return null
            // The category is collapsed again right after measuring, so the user's expansion state
            // is left unchanged.
            tree.expandRow(smallestCategory)
            val x = tree.getRowBounds(smallestCategory + 1)?.x
            tree.collapseRow(smallestCategory)
            return x
        }

        /** Populates [rootNode] with allocations grouped by memory type. Returns the total memory in bytes. */
        @VisibleForTesting
        internal fun buildTreeNodes(
            allocations: List<VulkanMemoryAllocations.Allocation>,
            rootNode: DefaultMutableTreeNode,
            debugNames: Map<Pair<Int, Long>, String> = emptyMap(),
        ): Long = allocations
            .groupBy { VulkanMemoryAllocations.formatUsageCounterName(it.memoryType) }
            .map { (category, allocs) ->
                val totalSize = allocs.sumOf(VulkanMemoryAllocations.Allocation::size)
                // Singular or plural labels follow the count, giving "(1 allocation)" but "(3
                // allocations)". The size cell holds the category total.
                val node = DefaultMutableTreeNode(Row(
                    treeText = "$category (${allocs.size} allocation${if (allocs.size == 1) "" else "s"})",
                    size = Units.numBytesToString(totalSize)
                ))
                // Children are listed largest first. Debug names are looked up by the (objectType,
                // objectHandle) pair, and a missing name leaves the cell blank.
                allocs.sortedByDescending { it.size }.forEach { allocation ->
                    val debugName = debugNames[allocation.objectType to allocation.objectHandle]
                    node.add(DefaultMutableTreeNode(allocation.toRow(debugName)))
                }
                // Pairing each node with its total lets categories be added largest first and the
                // grand total be summed. An empty list adds no nodes and returns 0.
                totalSize to node
            }
            .sortedByDescending { it.first }
            .onEach { (_, node) -> rootNode.add(node) }
            .sumOf { (size, _) -> size }
    }
}
