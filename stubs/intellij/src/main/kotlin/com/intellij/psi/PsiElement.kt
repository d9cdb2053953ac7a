// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElement: a node of a file's syntax tree.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

interface PsiElement {
  val project: Project

  val parent: PsiElement?

  val children: Array<PsiElement>

  val text: String

  /** The offset of the element's start in its file. */
  val textOffset: Int

  val containingFile: PsiFile?

  val firstChild: PsiElement?
    get() = children.firstOrNull()

  val lastChild: PsiElement?
    get() = children.lastOrNull()

  val nextSibling: PsiElement?
    get() = parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) + 1) }

  val prevSibling: PsiElement?
    get() = parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) - 1) }

  /** An element is valid while its file is (this host does not reparse files in place). */
  val isValid: Boolean
    get() = containingFile?.virtualFile?.isValid ?: true

  /** The part of its file the element spans. */
  val textRange: TextRange
    get() = TextRange(textOffset, textOffset + text.length)

  /** The language of the element's file. */
  val language: com.intellij.lang.Language
    get() = containingFile?.language ?: com.intellij.lang.Language.ANY

  val textLength: Int
    get() = text.length

  fun accept(visitor: PsiElementVisitor) {
    visitor.visitElement(this)
  }

  /** Where the element's uses may lie. */
  val useScope: com.intellij.psi.search.SearchScope
    get() = com.intellij.psi.search.GlobalSearchScope.projectScope(project)

  /** The element this one was copied from (itself when it is no copy). */
  val originalElement: PsiElement
    get() = this

  /** The element to show when this one is navigated to. */
  val navigationElement: PsiElement
    get() = this

  /** Adds [element] as the last child (a tree that can't be edited refuses). */
  fun add(element: PsiElement): PsiElement = throw UnsupportedOperationException("Cannot modify $this")

  /** Adds [element] as a child before [anchor] (a tree that can't be edited refuses). */
  fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = throw UnsupportedOperationException("Cannot modify $this")

  /** Adds [element] as a child after [anchor] (a tree that can't be edited refuses). */
  fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = throw UnsupportedOperationException("Cannot modify $this")

  /** Removes the element from its tree (a tree that can't be edited refuses). */
  fun delete(): Unit = throw UnsupportedOperationException("Cannot modify $this")

  /** Puts [newElement] in this element's place (a tree that can't be edited refuses). */
  fun replace(newElement: PsiElement): PsiElement = throw UnsupportedOperationException("Cannot modify $this")

  /** The element's icon (this host's elements have none). */
  fun getIcon(flags: Int): javax.swing.Icon? = null
}
