// Stand-in for the IntelliJ Platform's com.intellij.lang.PsiBuilder: walks a text's tokens (whitespace skipped) while a
// parser marks the nodes they make up; [getTreeBuilt] gives the tree. Markers are closed innermost first.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

class PsiBuilder(private val text: CharSequence, lexer: Lexer, private val whitespace: TokenSet = TokenSet.EMPTY) {
  private class Token(val type: IElementType, val start: Int, val end: Int)

  private val tokens = ArrayList<Token>().apply {
    lexer.start(text)
    while (true) {
      val type = lexer.tokenType ?: break
      add(Token(type, lexer.tokenStart, lexer.tokenEnd))
      lexer.advance()
    }
  }
  private var index = 0
  private var root: Node? = null
  private val open = ArrayDeque<Marker>()

  init { skipWhitespace() }

  /**
   * Only whitespace tokens are skipped here, and they never become leaves of the built tree,
   * unlike the IntelliJ builder, which also skips the comment tokens and keeps both as leaves.
   */
  private fun skipWhitespace() {
    while (index < tokens.size && (whitespace.contains(tokens[index].type) || tokens[index].type == com.intellij.psi.TokenType.WHITE_SPACE)) index++
  }

  fun eof(): Boolean = index >= tokens.size

  fun getTokenType(): IElementType? = tokens.getOrNull(index)?.type

  fun advanceLexer() {
    if (eof()) return
    val token = tokens[index++]
    open.lastOrNull()?.children?.add(Node(token.type, token.start, token.end, text))
    skipWhitespace()
  }

  fun mark(): Marker = Marker(tokens.getOrNull(index)?.start ?: text.length).also { open.addLast(it) }

  fun getTreeBuilt(): ASTNode = root ?: error("no marker was done")

  inner class Marker(private val start: Int) {
    internal val children = ArrayList<Node>()

    fun done(type: IElementType) {
      open.remove(this)
      val end = if (index == 0) start else maxOf(start, tokens[index - 1].end)
      val node = Node(type, start, if (eof()) text.length else end, text, children)
      open.lastOrNull()?.children?.add(node) ?: run { root = node }
    }
  }

  /** A node of the built tree. */
  class Node(override val elementType: IElementType, override val startOffset: Int, private val end: Int,
             private val source: CharSequence, private val kids: List<Node> = emptyList()) : ASTNode {
    override var treeParent: ASTNode? = null
      private set

    init { kids.forEach { it.treeParent = this } }

    override val textLength: Int get() = end - startOffset

    override val text: String get() = source.subSequence(startOffset, end).toString()

    override fun getChildren(filter: TokenSet?): Array<ASTNode> =
      kids.filter { filter == null || filter.contains(it.elementType) }.toTypedArray()

    override var psi: PsiElement? = null
  }
}
