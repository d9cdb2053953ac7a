// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode: the Project
// view's root; its children are the project's modules, as the workspace model holds them.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity

class ProjectViewProjectNode(project: Project, val settings: ViewSettings?) : AbstractTreeNode<Project>(project, project) {
  override fun getChildren(): Collection<AbstractTreeNode<*>> =
    WorkspaceModel.getInstance(value).currentSnapshot.entities(ModuleEntity::class.java)
      .map { object : AbstractModuleNode(value, it) {} }.toList()
}
