// Stand-in for the IntelliJ Platform's com.intellij.ui.treeStructure.treetable.TreeColumnInfo: the tree column of a
// TreeTable (its cells are the tree's own rows).
package com.intellij.ui.treeStructure.treetable

import com.intellij.util.ui.ColumnInfo

open class TreeColumnInfo(name: String) : ColumnInfo<Any, Any>(name) {
  override fun valueOf(item: Any): Any = item
}
