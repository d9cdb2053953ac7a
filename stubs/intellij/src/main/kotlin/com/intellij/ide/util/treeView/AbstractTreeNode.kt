// Stand-in for the IntelliJ Platform's com.intellij.ide.util.treeView.AbstractTreeNode: a node of the Project view's
// tree, holding a value (a project, module or directory) and giving its children.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T : Any>(val project: Project?, val value: T) {
  abstract fun getChildren(): Collection<AbstractTreeNode<*>>
}
