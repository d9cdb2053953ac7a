// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.impl.nodes.ProjectViewModuleGroupNode: a group of
// modules in the Project view (this host's view does not group modules, so it makes none).
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

abstract class ProjectViewModuleGroupNode(project: Project, group: String) : AbstractTreeNode<String>(project, group)
