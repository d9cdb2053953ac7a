// Stand-in for the IntelliJ Platform's com.intellij.extapi.psi.ASTWrapperPsiElement: the PSI element of a syntax tree
// node, with the node's text and offset.
package com.intellij.extapi.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class ASTWrapperPsiElement(val node: ASTNode) : PsiElement {
  /** The file the node belongs to, set by the file that made it. */
  var file: PsiFile? = null

  override val project: Project get() = file!!.project
  override val parent: PsiElement? get() = node.treeParent?.psi ?: file
  override val children: Array<PsiElement> get() = node.getChildren(null).mapNotNull { it.psi }.toTypedArray()
  override val text: String get() = node.text
  override val textOffset: Int get() = node.startOffset
  override val containingFile: PsiFile? get() = file
}
