// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.impl.nodes.AbstractModuleNode: a module's node in
// the Project view (the view shows its content roots, dependencies and facets).
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.ModuleEntity

abstract class AbstractModuleNode(project: Project, module: ModuleEntity) : AbstractTreeNode<ModuleEntity>(project, module) {
  override fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()
}
