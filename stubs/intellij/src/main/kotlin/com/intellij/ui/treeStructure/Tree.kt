// Stand-in for the IntelliJ Platform's com.intellij.ui.treeStructure.Tree: a Swing tree over a DefaultTreeModel.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeNode

open class Tree(root: TreeNode) : JTree(root)
