/*
 * Holds a whole Android.bp text as the root element, parses it while being constructed and links
 * every parsed node back to its parent and to this file. Nodes read their text and project through
 * those links, so they must not be used before adoption has run.
 */
package com.android.altlang.soong.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** An Android.bp file parsed into module definitions and variable assignments; a syntax error throws. */
class BlueprintFile(override val project: Project, override val virtualFile: VirtualFile?, val source: String) : BlueprintElement(0, source.length), PsiFile {
  /**
   * Kotlin runs this initializer before the init block, so a syntax error aborts construction and
   * no file is made.
   */
  val definitions: List<BlueprintElement> = BlueprintParser(source).parseFile()

  init {
    // Set first so the root's own text and project work, and so adopt can hand this file to every
    // node.
    file = this
    adopt(this, definitions)
  }

  val moduleDefs: List<BlueprintModuleDef>
    get() = definitions.filterIsInstance<BlueprintModuleDef>()

  override val name: String
    get() = virtualFile?.name ?: "Android.bp"
  override val childElements: List<PsiElement>
    get() = definitions
  override val parent: PsiElement?
    get() = null

  /**
   * Recurses through childElements; tokens are leaves and only receive their links.
   */
  private fun adopt(parent: PsiElement, children: List<PsiElement>) {
    for (child in children) {
      when (child) {
        is BlueprintElement -> {
          child.parentElement = parent
          child.file = this
          adopt(child, child.childElements)
        }
        is BlueprintToken -> {
          child.parentElement = parent
          child.file = this
        }
      }
    }
  }

  companion object {
    fun parse(project: Project, file: VirtualFile): BlueprintFile = BlueprintFile(project, file, file.toNioPath().toFile().readText())
  }
}
