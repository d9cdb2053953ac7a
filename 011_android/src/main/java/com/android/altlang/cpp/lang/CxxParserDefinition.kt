/*
 * Connects the C/C++ lexer to a parser that builds no structure, so each file's tree is one root
 * node holding every token directly. The comment and string token sets tell the platform which
 * leaf tokens are comments or literals. Brace pairing needs no tree nodes because it works on
 * tokens.
 */
package com.android.altlang.cpp.lang

import com.android.altlang.cpp.lexer.CxxLexer
import com.android.altlang.cpp.lexer.CxxTokenTypes
import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

/**
 * [ParserDefinition] producing a flat tree: all tokens are consumed into a single file node.
 *
 * Paren matching is handled by [CxxBraceMatcher] (PairedBraceMatcher).
 */
class CxxParserDefinition : ParserDefinition {

  private companion object {
    /**
     * One shared file node type; the platform passes it back to the parser as root through
     * getFileNodeType.
     */
    val FILE = IFileElementType(CxxLanguage)

    val COMMENTS: TokenSet =
      TokenSet.create(CxxTokenTypes.LINE_COMMENT, CxxTokenTypes.BLOCK_COMMENT)

    val STRINGS: TokenSet =
      TokenSet.create(CxxTokenTypes.STRING, CxxTokenTypes.CHARACTER)
  }

  override fun createLexer(project: Project?): Lexer = CxxLexer(true)

  override fun createParser(project: Project?): PsiParser =
    PsiParser { root: IElementType, b: PsiBuilder ->
      val f = b.mark()
      // Advancing to eof before done makes the root marker span the whole text; for an empty file
      // the loop runs zero times and the root is still completed.
      while (!b.eof()) b.advanceLexer()
      f.done(root)
      b.getTreeBuilt()
    }

  override fun getFileNodeType(): IFileElementType = FILE

  override fun getCommentTokens(): TokenSet = COMMENTS

  override fun getStringLiteralElements(): TokenSet = STRINGS

  /**
   * The flat parser makes no inner composite nodes, so a generic wrapper is enough here.
   */
  override fun createElement(node: ASTNode): PsiElement = ASTWrapperPsiElement(node)

  override fun createFile(viewProvider: FileViewProvider): PsiFile = CxxFile(viewProvider)
}
