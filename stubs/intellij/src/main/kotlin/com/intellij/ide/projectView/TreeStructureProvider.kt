// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.TreeStructureProvider: a plug-in's change to the
// children of a Project view node (registered as treeStructureProvider; applied in order).
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.extensions.ExtensionPointName

interface TreeStructureProvider {
  fun modify(parent: AbstractTreeNode<*>, children: Collection<AbstractTreeNode<*>>, settings: ViewSettings?): Collection<AbstractTreeNode<*>>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<TreeStructureProvider> = ExtensionPointName.create("com.intellij.treeStructureProvider")
  }
}
