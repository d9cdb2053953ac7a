// Stand-in for the IntelliJ Platform's com.intellij.ui.treeStructure.treetable.TreeTable: a table whose rows are the
// visible rows of a tree; the tree column draws each row's tree cell (indented, with an expand handle that a click
// on it toggles) and the other columns show the ColumnInfos' values.
package com.intellij.ui.treeStructure.treetable

import com.intellij.util.ui.StatusText
import java.awt.Component
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeCellRenderer

open class TreeTable(private val treeModel: ListTreeTableModelOnColumns) : JTable() {
  val tree: JTree = JTree(treeModel)

  val emptyText: StatusText = StatusText(this)

  private var treeCellRenderer: TreeCellRenderer = DefaultTreeCellRenderer()

  private val rows = object : AbstractTableModel() {
    override fun getRowCount(): Int = tree.rowCount

    override fun getColumnCount(): Int = treeModel.columnCount

    override fun getColumnName(column: Int): String = treeModel.getColumnName(column)

    override fun getValueAt(row: Int, column: Int): Any? {
      val node = tree.getPathForRow(row)?.lastPathComponent ?: return null
      return if (column == 0) node else treeModel.getValueAt(node, column)
    }
  }

  init {
    model = rows
    tree.addTreeExpansionListener(object : TreeExpansionListener {
      override fun treeExpanded(event: TreeExpansionEvent) = rows.fireTableDataChanged()

      override fun treeCollapsed(event: TreeExpansionEvent) = rows.fireTableDataChanged()
    })
    columnModel.getColumn(0).cellRenderer = TableCellRenderer { _, _, isSelected, hasFocus, row, _ ->
      val path = tree.getPathForRow(row)
      val node = path?.lastPathComponent
      val cell = treeCellRenderer.getTreeCellRendererComponent(
        tree, node, isSelected, tree.isExpanded(row), node == null || treeModel.isLeaf(node), row, hasFocus)
      val depth = (path?.pathCount ?: 1) - if (tree.isRootVisible) 1 else 2
      JPanel(null).apply {
        isOpaque = false
        val handle = JLabel(if (node == null || treeModel.isLeaf(node)) "" else if (tree.isExpanded(row)) "▾" else "▸")
        handle.setBounds(depth * INDENT, 0, INDENT, rowHeight)
        cell.setBounds((depth + 1) * INDENT, 0, cell.preferredSize.width, rowHeight)
        add(handle)
        add(cell)
      }
    }
    addMouseListener(object : MouseAdapter() {
      // A click anywhere in the tree column toggles its row in this stub, while the platform's
      // TreeTable hands the click to its tree, which toggles on the expand handle.
      override fun mouseClicked(e: MouseEvent) {
        if (columnAtPoint(e.point) != 0) return
        val row = rowAtPoint(e.point).takeIf { it >= 0 } ?: return
        if (tree.isExpanded(row)) tree.collapseRow(row) else tree.expandRow(row)
      }
    })
  }

  fun setRootVisible(visible: Boolean) {
    tree.isRootVisible = visible
    rows.fireTableDataChanged()
  }

  fun setTreeCellRenderer(renderer: TreeCellRenderer) {
    treeCellRenderer = renderer
    tree.cellRenderer = renderer
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }

  private companion object {
    const val INDENT = 16
  }
}
