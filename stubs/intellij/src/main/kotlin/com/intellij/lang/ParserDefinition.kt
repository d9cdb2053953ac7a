// Stand-in for the IntelliJ Platform's com.intellij.lang.ParserDefinition: how a language's files are parsed into PSI.
// Definitions are registered as `com.intellij.lang.parserDefinition` extensions; this host matches a file to its
// definition by the file's extension ([accepts]) and asks it for the file's PSI.
package com.intellij.lang

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

interface ParserDefinition {
  /** Whether this definition parses [file] (a definition that only names its language's lexer and parser, and claims
   *  no file by itself, leaves the files to the others). */
  fun accepts(file: VirtualFile): Boolean = false

  /** The lexer of the language's text. */
  fun createLexer(project: com.intellij.openapi.project.Project?): com.intellij.lexer.Lexer =
    throw UnsupportedOperationException("${javaClass.name} names no lexer")

  /** The parser that builds the file's tree. */
  fun createParser(project: com.intellij.openapi.project.Project?): PsiParser =
    throw UnsupportedOperationException("${javaClass.name} names no parser")

  /** The type of the file's root node. */
  fun getFileNodeType(): com.intellij.psi.tree.IFileElementType = com.intellij.psi.tree.IFileElementType(null)

  fun getWhitespaceTokens(): com.intellij.psi.tree.TokenSet = com.intellij.psi.tree.TokenSet.EMPTY

  fun getCommentTokens(): com.intellij.psi.tree.TokenSet = com.intellij.psi.tree.TokenSet.EMPTY

  fun getStringLiteralElements(): com.intellij.psi.tree.TokenSet = com.intellij.psi.tree.TokenSet.EMPTY

  /** The PSI element of a node below the file. */
  fun createElement(node: ASTNode): com.intellij.psi.PsiElement = com.intellij.extapi.psi.ASTWrapperPsiElement(node)

  /** The PSI of the file [viewProvider] shows. */
  fun createFile(viewProvider: FileViewProvider): PsiFile
}
