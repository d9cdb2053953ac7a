// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode: a directory's node
// in the Project view, with its subdirectories and files below it.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class PsiDirectoryNode(project: Project?, directory: PsiDirectory, val settings: ViewSettings?) : AbstractTreeNode<PsiDirectory>(project, directory) {
  override fun getChildren(): Collection<AbstractTreeNode<*>> =
    value.subdirectories.map { PsiDirectoryNode(project, it, settings) }

  override fun toString(): String = value.virtualFile.path
}
