// Stand-in for the IntelliJ Platform's com.intellij.extapi.psi.PsiFileBase: the PSI file of a language that a
// registered parser definition parses; [node] is its syntax tree, built by the definition's lexer and parser.
package com.intellij.extapi.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class PsiFileBase(override val viewProvider: FileViewProvider, override val language: Language) : PsiFile {
  override val project: Project get() = viewProvider.project
  override val virtualFile: VirtualFile? get() = viewProvider.virtualFile
  override val name: String get() = viewProvider.virtualFile.name
  override val parent: PsiElement? get() = containingDirectory
  override val text: String get() = viewProvider.contents.toString()
  override val textOffset: Int get() = 0
  override val containingFile: PsiFile? get() = this

  /** The file's syntax tree, parsed by the parser definition that made this file. */
  val node: ASTNode
    get() {
      val definition = com.intellij.openapi.extensions.ExtensionPointName<ParserDefinition>("com.intellij.lang.parserDefinition")
        .extensionList.first { it.getFileNodeType().language == language }
      val builder = PsiBuilder(text, definition.createLexer(project), definition.getWhitespaceTokens())
      return definition.createParser(project).parse(definition.getFileNodeType(), builder).also { wrap(it, definition) }
    }

  private fun wrap(node: ASTNode, definition: ParserDefinition) {
    node.getChildren(null).forEach { child ->
      (child as? PsiBuilder.Node)?.psi = definition.createElement(child).also { (it as? ASTWrapperPsiElement)?.file = this }
      wrap(child, definition)
    }
  }

  override val children: Array<PsiElement> get() = node.getChildren(null).mapNotNull { it.psi }.toTypedArray()
}
