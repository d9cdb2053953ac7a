/*
 * Only the top level of the Project View is reworked, and any other parent passes its children
 * through untouched. When the project has a workspace root whose build top resolves to a PSI
 * directory, the result starts with a node for that directory. The original children follow, minus
 * directory, module and module-group nodes. If any lookup fails, the children come back unchanged.
 */
package com.android.tools.asfp.soong.project

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.AbstractModuleNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewModuleGroupNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.PsiManager

/**
 * Shows the build top of the AndroidWorkspaceRootEntity as a top-level directory node of the
 * Project View, in place of the default directory and module nodes.
 */
class AsfpProjectViewStructureProvider : TreeStructureProvider {
  override fun modify(
    parent: AbstractTreeNode<*>,
    children: Collection<AbstractTreeNode<*>>,
    settings: ViewSettings?,
  ): Collection<AbstractTreeNode<*>> {
    if (parent !is ProjectViewProjectNode) return children

    val project = parent.project ?: return children
    val entity = project.workspaceRoot() ?: return children
    val buildTop = entity.buildTop.virtualFile ?: return children
    val buildTopPsiDir = PsiManager.getInstance(project).findDirectory(buildTop) ?: return children

    val newChildren = ArrayList<AbstractTreeNode<*>>(children.size)
    newChildren += PsiDirectoryNode(project, buildTopPsiDir, settings)
    // Example: children [directory node, module node, other node X] become [build-top node, X],
    // and the remaining nodes keep their relative order.
    newChildren += children.filter { child -> child !is PsiDirectoryNode && child !is AbstractModuleNode && child !is ProjectViewModuleGroupNode }

    return newChildren
  }
}
