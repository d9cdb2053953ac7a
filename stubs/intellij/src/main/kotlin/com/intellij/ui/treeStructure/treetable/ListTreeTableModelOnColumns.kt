// Stand-in for the IntelliJ Platform's com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns: a tree
// model whose nodes' column values come from ColumnInfos.
package com.intellij.ui.treeStructure.treetable

import com.intellij.util.ui.ColumnInfo
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

open class ListTreeTableModelOnColumns(root: TreeNode, val columns: Array<ColumnInfo<*, *>>) : DefaultTreeModel(root) {
  val columnCount: Int get() = columns.size

  fun getColumnName(column: Int): String = columns[column].name

  @Suppress("UNCHECKED_CAST")
  fun getValueAt(node: Any, column: Int): Any? = (columns[column] as ColumnInfo<Any, Any?>).valueOf(node)
}
