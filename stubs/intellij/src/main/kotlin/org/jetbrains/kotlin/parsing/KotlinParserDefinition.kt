// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.parsing.KotlinParserDefinition: parses .kt files into the
// Kotlin PSI, the plainest way, from the text: the package, the imports, annotations (with a string argument), classes
// and objects (nested by their braces; companion objects) and functions with their modifiers, parameters, receiver and
// return types, and the KDoc before a declaration. Bodies are skipped; expressions are not parsed. Adding a KDoc before
// a declaration or replacing one edits the file's text and parses it again; so does adding a declaration to the file or
// a class (on lines of its own, after an element or at the end of a body) or an import to the import list. A blank
// between elements is a white space where the file is asked for its element at an offset.
package org.jetbrains.kotlin.parsing

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtImportList
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtModifierList
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtStringTemplateEntry
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.kdoc.psi.api.KDoc

class KotlinParserDefinition : ParserDefinition {
  override fun accepts(file: VirtualFile) = file.extension?.lowercase() in setOf("kt", "kts")

  /**
   * The whole tree is built at once, by regular expressions over the text, with no lexer or AST,
   * unlike the Kotlin plug-in's parser.
   */
  override fun createFile(viewProvider: FileViewProvider): PsiFile =
    FileNode(viewProvider.virtualFile, viewProvider.project, viewProvider.contents.toString()).also { Parser(it).parse() }

  /** A node spanning [start, end) of its file's text. */
  private abstract class Node(val file: FileNode?, val start: Int, val end: Int) : KtElement {
    var parentNode: PsiElement? = null

    /** The file this node is in (a file is in itself). */
    val fileNode: FileNode get() = file ?: this as FileNode
    val childNodes = mutableListOf<PsiElement>()

    fun <T : PsiElement> addChild(child: T): T = child.also { (it as? Node)?.parentNode = this; childNodes += it }

    override val project: Project get() = fileNode.project
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = childNodes.toTypedArray()
    override val text: String get() = fileNode.content.substring(start, end)
    override val textOffset: Int get() = start
    override val containingFile: PsiFile? get() = file
    override fun toString() = "${javaClass.simpleName}($text)"

    /** A KDoc goes before the declaration (its indentation continued), at the start of its first child. */
    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement {
      val at = if (anchor == null || anchor == firstChild) start else anchor.textOffset
      val indent = fileNode.indentAt(at)
      fileNode.edit(at, at, fileNode.reindent(element.text, indent) + "\n" + indent)
      // Returns the passed element itself, not a node of this file, where the platform returns the
      // copy it inserted; the edit also reparses, so this node goes stale.
      return element
    }

    override fun replace(newElement: PsiElement): PsiElement {
      fileNode.edit(start, end, fileNode.reindent(newElement.text, fileNode.indentAt(start)))
      // As with addBefore, the passed element comes back, not the one now in the file.
      return newElement
    }

    /** The indentation of declarations inside this one. */
    open fun childIndent(): String = fileNode.indentAt(start) + "    "

    /** A declaration goes in at the end of the body, before its closing brace, on lines of its own. */
    override fun add(element: PsiElement): PsiElement {
      val close = fileNode.content.lastIndexOf('}', end - 1).takeIf { it >= start } ?: end
      return fileNode.insertLines(fileNode.lineStart(close), element, childIndent())
    }

    /** A declaration goes on the lines after [anchor] (or on the caret's line, for a blank between elements). */
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement {
      if (anchor == null) return add(element)
      val f = fileNode
      val at = (anchor as? Gap)?.let { f.lineStart(it.caret) } ?: f.nextLineStart(anchor.textRange.endOffset)
      return f.insertLines(at, element, if (anchor is KtDeclaration && anchor is Node) anchor.indentHere() else childIndent())
    }

    fun indentHere(): String = fileNode.indentAt(start)

    /** The element's text goes, with its line when nothing else stands on it. */
    override fun delete() {
      val f = fileNode
      val lineEnd = f.content.indexOf('\n', end).let { if (it < 0) f.content.length else it + 1 }
      val from = f.lineStart(start)
      if (f.content.substring(from, start).isBlank() && f.content.substring(end, lineEnd).isBlank()) f.edit(from, lineEnd, "") else f.edit(start, end, "")
    }
  }

  /** The blanks between elements around the offset asked for. */
  private class Gap(val file: FileNode, val start: Int, val end: Int, val caret: Int) : com.intellij.psi.PsiWhiteSpace {
    var parentNode: PsiElement? = null
    override val project: Project get() = file.project
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = emptyArray()
    override val text: String get() = file.content.substring(start, end)
    override val textOffset: Int get() = start
    override val containingFile: PsiFile get() = file
    override val prevSibling: PsiElement? get() = (parentNode as? Node)?.childNodes?.lastOrNull { it.textRange.endOffset <= start }
    override val nextSibling: PsiElement? get() = (parentNode as? Node)?.childNodes?.firstOrNull { it.textRange.startOffset >= end }
  }

  /** A class's body: the class's declarations between its braces. */
  private class BodyView(val owner: ClassNode) : KtClassBody, PsiElement by owner {
    override val parent: PsiElement get() = owner
    override val rBrace: PsiElement get() = owner.braceLeaf(owner.end - 1)
    override val lastChild: PsiElement get() = rBrace
    override fun add(element: PsiElement): PsiElement = owner.add(element)
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = owner.addAfter(element, anchor)
    /**
     * The anchor is ignored and the element goes at the end of the body, where the platform puts
     * it before the anchor.
     */
    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = owner.add(element)
  }

  /** A function's body in braces: its first child is the opening brace. */
  private class BlockView(val owner: Function, val open: Int) : KtBlockExpression, PsiElement by owner {
    override val parent: PsiElement get() = owner
    /**
     * Only the two braces are children of this block; the statements between them are never
     * parsed, unlike the Kotlin PSI.
     */
    override val firstChild: PsiElement get() = owner.braceLeaf(open).also { it.parentNode = this }
    override val rBrace: PsiElement get() = owner.braceLeaf(owner.end - 1).also { it.parentNode = this }
    override val textOffset: Int get() = open
    override val text: String get() = owner.file!!.content.substring(open, owner.end)
  }

  /** A declaration: its modifiers and annotations stand before it. */
  private abstract class Declaration(file: FileNode, start: Int, end: Int) : Node(file, start, end), KtDeclaration {
    /**
     * Brace leaves, like the modifier keyword leaves of getModifier, carry IDENTIFIER as their
     * type, where the Kotlin lexer gives LBRACE, RBRACE or the keyword's own token.
     */
    fun braceLeaf(at: Int) = Leaf(file!!, at, at + 1, KtTokens.IDENTIFIER).also { it.parentNode = this }
    var modifiers: Modifiers? = null
    override val modifierList: KtModifierList? get() = modifiers
    override val annotationEntries: List<KtAnnotationEntry> get() = modifiers?.annotations.orEmpty()
    var nameNode: PsiElement? = null
    val name: String? get() = nameNode?.text
  }

  private class FileNode(override val virtualFile: VirtualFile, override val project: Project, var content: String) :
    Node(null, 0, content.length), KtFile {
    var packageName = ""
    val imports = mutableListOf<KtImportDirective>()
    var importListNode: ImportList? = null
    override val importList: KtImportList? get() = importListNode
    override fun isScript() = virtualFile.name.endsWith(".kts")
    override fun childIndent() = ""

    /** A declaration goes at the end of the file. */
    override fun add(element: PsiElement): PsiElement {
      val at = content.trimEnd().length
      edit(at, content.length, "\n")
      return insertLines(at + 1, element, "")
    }

    fun lineStart(offset: Int) = content.lastIndexOf('\n', offset - 1) + 1

    fun nextLineStart(offset: Int): Int {
      val newline = content.indexOf('\n', offset)
      if (newline >= 0) return newline + 1
      edit(content.length, content.length, "\n")
      return content.length
    }

    /** Inserts [element]'s text indented by [indent] on lines of its own at the line start [at], a blank line apart. */
    fun insertLines(at: Int, element: PsiElement, indent: String): PsiElement {
      val lines = element.text.trimIndent().trim().lines().joinToString("\n") { if (it.isBlank()) "" else indent + it }
      val before = content.substring(0, at).trimEnd()
      val blankBefore = if (before.isEmpty() || before.endsWith("{")) "" else "\n"
      val blankAfter = if (content.substring(at).trimStart().let { it.isEmpty() || it.startsWith("}") }) "" else "\n"
      edit(at, at, blankBefore + lines + "\n" + blankAfter)
      val startOfCode = at + blankBefore.length + indent.length
      return nodeAt(startOfCode) ?: findElementAt(startOfCode) ?: this
    }

    /** The outermost node starting at [offset]. */
    fun nodeAt(offset: Int): Node? {
      var e: PsiElement = this
      while (true) {
        val child = e.children.firstOrNull { it.textRange.startOffset <= offset && offset < it.textRange.endOffset } as? Node ?: return null
        if (child.start == offset) return child
        e = child
      }
    }
    val fileAnnotations = mutableListOf<KtAnnotationEntry>()
    override val name: String get() = virtualFile.name
    override val text: String get() = content
    override val containingFile: PsiFile get() = this
    override val parent: PsiElement? get() = null
    override val packageFqName get() = FqName(packageName)
    override val declarations: List<KtDeclaration> get() = childNodes.filterIsInstance<KtDeclaration>()
    override val importDirectives: List<KtImportDirective> get() = imports
    override val annotationEntries: List<KtAnnotationEntry> get() = fileAnnotations

    /** The whole file replaced by [newElement]'s text, as it is. */
    override fun replace(newElement: PsiElement): PsiElement {
      edit(0, content.length, newElement.text)
      return this
    }

    /** The innermost element at [offset]; a blank between elements is a white space there. */
    override fun findElementAt(offset: Int): PsiElement? {
      if (offset !in content.indices) return null
      var e: PsiElement = this
      while (true) e = e.children.firstOrNull { it.textRange.startOffset <= offset && offset < it.textRange.endOffset } ?: break
      // On code this gives the innermost node, for example a whole function for an offset inside
      // its body, where the platform gives the leaf token at that offset.
      val node = e as? Node ?: return e
      if (!content[offset].isWhitespace()) return e
      var a = offset
      var b = offset
      while (a > node.start && content[a - 1].isWhitespace()) a--
      while (b < node.end && content[b].isWhitespace()) b++
      return Gap(this, a, b, offset).also { it.parentNode = node }
    }

    /** Replaces [from, to) of the text with [replacement] and parses the file again (the old elements go stale). */
    fun edit(from: Int, to: Int, replacement: String) {
      content = content.replaceRange(from, to, replacement)
      // Every node, import and annotation is rebuilt, so no element taken before an edit belongs
      // to the file after it, unlike the platform, where replacing or adding an element leaves
      // elements outside the change valid.
      childNodes.clear(); imports.clear(); fileAnnotations.clear(); packageName = ""; importListNode = null
      Parser(this).parse()
    }

    /** The blanks between the start of [offset]'s line and [offset]. */
    fun indentAt(offset: Int): String = content.substring(content.lastIndexOf('\n', offset - 1) + 1, offset).takeIf { it.isBlank() } ?: ""

    /** A comment's lines after the first, indented by [indent] (and one blank before a leading `*`). */
    fun reindent(comment: String, indent: String): String =
      comment.trim().lines().mapIndexed { i, line ->
        val l = line.trim()
        if (i == 0) l else indent + (if (l.startsWith("*")) " " else "") + l
      }.joinToString("\n")
  }

  private class KDocNode(file: FileNode, start: Int, end: Int) : Node(file, start, end), KDoc

  private class Leaf(val file: FileNode, val start: Int, val end: Int, override val elementType: IElementType) : LeafPsiElement {
    var parentNode: PsiElement? = null
    override val text: String get() = file.content.substring(start, end)
    override val project: Project get() = file.project
    override val parent: PsiElement? get() = parentNode
    override val textOffset: Int get() = start
    override val containingFile: PsiFile get() = file
  }

  private class Modifiers(file: FileNode, start: Int, end: Int, val words: Set<String>, val annotations: List<KtAnnotationEntry>) :
    Node(file, start, end), KtModifierList {
    override fun hasModifier(modifier: KtModifierKeywordToken) = modifier.value in words

    /** The keyword in the declaration's text before its name (the modifiers stand at the declaration's start). */
    override fun getModifier(modifier: KtModifierKeywordToken): PsiElement? {
      if (!hasModifier(modifier)) return null
      val limit = (parentNode as? Declaration)?.nameNode?.textOffset ?: file!!.content.length
      return Regex("\\b${modifier.value}\\b").find(file!!.content, start)?.takeIf { it.range.first < limit }?.let { m ->
        Leaf(file, m.range.first, m.range.last + 1, KtTokens.IDENTIFIER).also { it.parentNode = this }
      }
    }
  }

  private class Annotation(file: FileNode, start: Int, end: Int, override val shortName: Name?, argument: StringLiteral?) :
    Node(file, start, end), KtAnnotationEntry {
    /**
     * Only a string-literal argument is kept; every other argument, and every argument after the
     * first string, is dropped, where the Kotlin PSI lists them all.
     */
    override val valueArguments: List<KtValueArgument> = listOfNotNull(argument?.let { literal ->
      object : KtValueArgument, PsiElement by literal { override val argumentExpression: KtExpression = literal }
    })
  }

  private class StringLiteral(file: FileNode, start: Int, end: Int) : Node(file, start, end), KtStringTemplateExpression {
    override val entries: Array<KtStringTemplateEntry>
      get() = arrayOf(object : KtStringTemplateEntry, PsiElement by this {
        override val text: String get() = this@StringLiteral.text.removeSurrounding("\"")
      })
  }

  private class Import(file: FileNode, start: Int, end: Int, override val importedFqName: FqName?, override val isAllUnder: Boolean, aliasName: String?) :
    Node(file, start, end), KtImportDirective {
    override val alias: org.jetbrains.kotlin.psi.KtImportAlias? = aliasName?.let { object : org.jetbrains.kotlin.psi.KtImportAlias { override val name = it } }
  }

  /** The import lines; a new one goes after the last (after the package line, or at the top, for the first). */
  private class ImportList(file: FileNode, start: Int, end: Int) : Node(file, start, end), KtImportList {
    override val imports: List<KtImportDirective> get() = childNodes.filterIsInstance<KtImportDirective>()

    override fun add(element: PsiElement): PsiElement {
      val f = file!!
      val line = element.text.trim()
      val at = if (childNodes.isNotEmpty()) f.nextLineStart(end) else if (start > 0) f.nextLineStart(start - 1) else 0
      val rest = f.content.substring(at)
      val pad = if (childNodes.isEmpty() && at > 0 && !f.content.substring(0, at).endsWith("\n\n")) "\n" else ""
      val after = if (childNodes.isEmpty() && rest.isNotBlank() && !rest.startsWith("\n")) "\n" else ""
      f.edit(at, at, pad + line + "\n" + after)
      return f.importDirectives.firstOrNull { it.text == line } ?: f
    }
  }

  private class TypeReference(file: FileNode, start: Int, end: Int) : Node(file, start, end), KtTypeReference

  private open class ClassNode(file: FileNode, start: Int, end: Int) : Declaration(file, start, end), KtClassOrObject {
    var bodyOpen: Int? = null
    override val declarations: List<KtDeclaration> get() = childNodes.filterIsInstance<KtDeclaration>()
    override val body: KtClassBody? get() = bodyOpen?.let { BodyView(this) }
    override fun childIndent(): String = indentHere() + "    "
  }

  private class KtClassNode(file: FileNode, start: Int, end: Int) : ClassNode(file, start, end), KtClass

  private class ObjectNode(file: FileNode, start: Int, end: Int, private val companion: Boolean) : ClassNode(file, start, end), KtObjectDeclaration {
    override fun isCompanion() = companion
  }

  private class Function(file: FileNode, start: Int, end: Int) : Declaration(file, start, end), KtNamedFunction {
    var bodyOpen: Int? = null
    override val bodyBlockExpression: KtBlockExpression? get() = bodyOpen?.let { BlockView(this, it) }
    override val parent: PsiElement get() = parentNode!!
    val parameters = mutableListOf<KtParameter>()
    override var receiverTypeReference: KtTypeReference? = null
    override var typeReference: KtTypeReference? = null
    override val valueParameters: List<KtParameter> get() = parameters
    override val nameIdentifier: PsiElement? get() = nameNode
  }

  private class Parameter(file: FileNode, start: Int, end: Int) : Declaration(file, start, end), KtParameter {
    override var typeReference: KtTypeReference? = null
  }

  private class Parser(val file: FileNode) {
    private val text = file.content

    /** The text with comments and the insides of string literals blanked. */
    private val masked: String = run {
      val b = StringBuilder(text)
      var i = 0
      fun blank(from: Int, to: Int) { for (k in from until minOf(to, b.length)) if (b[k] != '\n') b[k] = ' ' }
      while (i < text.length) {
        when {
          text.startsWith("//", i) -> { val e = text.indexOf('\n', i).let { if (it < 0) text.length else it }; blank(i, e); i = e }
          text.startsWith("/*", i) -> { val e = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; blank(i, e); i = e }
          text[i] == '"' -> { val e = stringEnd(i); blank(i + 1, e - 1); i = e }
          else -> i++
        }
      }
      b.toString()
    }

    private fun stringEnd(from: Int): Int {
      if (text.startsWith("\"\"\"", from)) return text.indexOf("\"\"\"", from + 3).let { if (it < 0) text.length else it + 3 }
      var i = from + 1
      while (i < text.length && text[i] != '"' && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
      return minOf(i + 1, text.length)
    }

    private fun matching(open: Int, o: Char, c: Char): Int {
      var depth = 0
      for (i in open until masked.length) {
        if (masked[i] == o) depth++ else if (masked[i] == c && --depth == 0) return i
      }
      return masked.length - 1
    }

    fun parse() {
      PACKAGE.find(masked)?.let { file.packageName = it.groupValues[1].replace(Regex("\\s"), "") }
      val found = IMPORT.findAll(masked).toList()
      val listStart = found.firstOrNull()?.range?.first ?: PACKAGE.find(masked)?.range?.last?.plus(1) ?: 0
      val list = file.addChild(ImportList(file, listStart, found.lastOrNull()?.range?.last?.plus(1) ?: listStart))
      file.importListNode = list
      found.forEach { m ->
        val name = m.groupValues[1].replace(Regex("\\s"), "")
        val import = Import(file, m.range.first, m.range.last + 1, FqName(name.removeSuffix(".*")), name.endsWith(".*"), m.groupValues[2].takeIf { it.isNotEmpty() })
        file.imports += list.addChild(import)
      }
      Regex("""@file\s*:\s*""").findAll(masked).forEach { m ->
        annotation(m.range.last + 1)?.let { (a, _) -> file.fileAnnotations += file.addChild(a) }
      }
      declarations(file, 0, masked.length)
    }

    /** The annotation whose name starts at [at], with where it ends. */
    private fun annotation(at: Int): Pair<Annotation, Int>? {
      val name = Regex("""[A-Za-z_][\w.]*""").matchAt(masked, at) ?: return null
      var end = name.range.last + 1
      var argument: StringLiteral? = null
      val open = skipSpaces(end)
      if (open < masked.length && masked[open] == '(') {
        val close = matching(open, '(', ')')
        val quote = masked.indexOf('"', open)
        if (quote in open until close) argument = StringLiteral(file, quote, stringEnd(quote))
        end = close + 1
      }
      val a = Annotation(file, at - 1, end, Name(name.value.substringAfterLast('.')), argument)
      argument?.let { a.addChild(it) }
      return a to end
    }

    /** The `/** ... */` right before [declaration] becomes its first child. */
    private fun kdoc(declaration: Declaration) {
      val before = text.substring(0, declaration.start).trimEnd()
      if (!before.endsWith("*/")) return
      val open = before.lastIndexOf("/*", before.length - 3)
      if (open >= 0 && text.startsWith("/**", open)) declaration.addChild(KDocNode(file, open, before.length))
    }

    private fun skipSpaces(i: Int): Int { var k = i; while (k < masked.length && masked[k].isWhitespace()) k++; return k }

    /** The declarations in [from, to) of [owner] (the file or a class body). */
    private fun declarations(owner: Node, from: Int, to: Int) {
      var i = from
      var modifierStart = -1
      val words = mutableSetOf<String>()
      val annotations = mutableListOf<Annotation>()
      fun modifiers(declaration: Declaration) {
        if (modifierStart >= 0) declaration.modifiers = declaration.addChild(Modifiers(file, modifierStart, declaration.start, words.toSet(), annotations.toList()))
        annotations.forEach { declaration.modifiers!!.addChild(it) }
        modifierStart = -1; words.clear(); annotations.clear()
      }
      while (i < to) {
        val c = masked[i]
        when {
          c == '@' && !masked.startsWith("@file", i) -> {
            if (modifierStart < 0) modifierStart = i
            val (a, end) = annotation(i + 1) ?: (null to i + 1)
            a?.let { annotations += it }
            i = end
          }
          // Braces outside a declaration are skipped whole, so nothing inside an init block or a
          // property's lambda is parsed.
          c == '{' -> { i = matching(i, '{', '}') + 1; modifierStart = -1; words.clear(); annotations.clear() }
          c.isLetter() || c == '_' -> {
            val word = Regex("""[A-Za-z_]\w*""").matchAt(masked, i)!!
            // Properties, type aliases, enum entries, init and any other word only reset the
            // pending modifiers, so val and var declarations never appear among a file's or
            // class's declarations, unlike the Kotlin PSI.
            when (word.value) {
              in MODIFIERS -> { if (modifierStart < 0) modifierStart = i; words += word.value; i = word.range.last + 1 }
              "class", "interface", "object" -> {
                val nameMatch = Regex("""\s+([A-Za-z_]\w*)""").matchAt(masked, word.range.last + 1)
                val isCompanion = "companion" in words
                val bodyOpen = masked.indexOf('{', word.range.last).takeIf { it in 0 until to && !masked.substring(word.range.last, it).contains('\n' + "fun ") }
                val nextDecl = statementEnd(word.range.last + 1, to)
                val hasBody = bodyOpen != null && bodyOpen < nextDecl
                val end = if (hasBody) matching(bodyOpen!!, '{', '}') + 1 else nextDecl
                val start = if (modifierStart >= 0) modifierStart else i
                val node = owner.addChild(if (word.value == "object") ObjectNode(file, start, end, isCompanion) else KtClassNode(file, start, end))
                kdoc(node)
                modifiers(node)
                if (nameMatch != null) {
                  node.nameNode = node.addChild(Leaf(file, nameMatch.groups[1]!!.range.first, nameMatch.groups[1]!!.range.last + 1, KtTokens.IDENTIFIER).also { it.parentNode = node })
                } else if (isCompanion) {
                  node.nameNode = node.addChild(Leaf(file, word.range.first, word.range.last + 1, KtTokens.IDENTIFIER).also { it.parentNode = node })
                }
                if (hasBody) { node.bodyOpen = bodyOpen; declarations(node, bodyOpen!! + 1, end - 1) }
                i = end
              }
              "fun" -> i = function(owner, word.range.last + 1, to, if (modifierStart >= 0) modifierStart else i, ::modifiers)
              else -> { i = word.range.last + 1; modifierStart = -1; words.clear(); annotations.clear() }
            }
          }
          else -> i++
        }
      }
    }

    /** Where the declaration going on at [from] ends at the latest: the next line that starts a declaration. */
    private fun statementEnd(from: Int, to: Int): Int =
      Regex("""\n\s*(?:(?:${MODIFIERS.joinToString("|")})\s+)*(?:fun|class|object|interface|val|var|@)\b""").find(masked, from)?.range?.first?.coerceAtMost(to) ?: to

    private fun function(owner: Node, afterFun: Int, to: Int, start: Int, modifiers: (Declaration) -> Unit): Int {
      val open = masked.indexOf('(', afterFun).takeIf { it in 0 until to } ?: return afterFun
      val close = matching(open, '(', ')')
      val head = masked.substring(afterFun, open)
      // `fun <T> Receiver.name(`: the name is the last identifier before the parenthesis, the receiver what precedes it.
      val nameMatch = Regex("""([A-Za-z_]\w*)\s*$""").find(head) ?: return close + 1
      // A name in backticks fails the match above, so that function gets no node at all; the
      // Kotlin PSI parses it with its name.
      val nameStart = afterFun + nameMatch.groups[1]!!.range.first
      var end = statementEnd(close + 1, to)
      val bodyOpen = masked.indexOf('{', close).takeIf { it in 0 until end }
      val assign = masked.indexOf('=', close).takeIf { it in 0 until end }
      if (bodyOpen != null && (assign == null || bodyOpen < assign)) end = matching(bodyOpen, '{', '}') + 1
      val f = owner.addChild(Function(file, start, end))
      if (bodyOpen != null && (assign == null || bodyOpen < assign)) f.bodyOpen = bodyOpen
      kdoc(f)
      modifiers(f)
      f.nameNode = f.addChild(Leaf(file, nameStart, nameStart + nameMatch.groups[1]!!.value.length, KtTokens.IDENTIFIER).also { it.parentNode = f })
      val receiver = head.substring(0, nameMatch.range.first).replace(Regex("""^\s*<[^>]*>"""), "").trim().removeSuffix(".").trim()
      if (receiver.isNotEmpty()) {
        val at = afterFun + head.indexOf(receiver)
        f.receiverTypeReference = f.addChild(TypeReference(file, at, at + receiver.length))
      }
      var from = open + 1
      for (part in splitTopLevel(masked.substring(open + 1, close))) {
        parameter(f, from, from + part.length)
        from += part.length + 1
      }
      val typeMatch = Regex("""\s*:\s*([^={\n]+)""").matchAt(masked, close + 1)
      if (typeMatch != null) {
        val t = typeMatch.groups[1]!!
        val typeText = t.value.trimEnd()
        f.typeReference = f.addChild(TypeReference(file, t.range.first, t.range.first + typeText.length))
      }
      return end
    }

    private fun parameter(f: Function, from: Int, to: Int) {
      val part = masked.substring(from, to)
      val colon = part.indexOf(':').takeIf { it >= 0 } ?: return
      val name = Regex("""([A-Za-z_]\w*)\s*$""").find(part.substring(0, colon)) ?: return
      val typeText = part.substring(colon + 1).substringBefore('=')
      val typeStart = from + colon + 1 + (typeText.length - typeText.trimStart().length)
      val p = f.addChild(Parameter(file, from + (part.length - part.trimStart().length), from + part.trimEnd().length))
      f.parameters += p
      p.nameNode = p.addChild(Leaf(file, from + name.range.first, from + name.range.first + name.groups[1]!!.value.length, KtTokens.IDENTIFIER).also { it.parentNode = p })
      p.typeReference = p.addChild(TypeReference(file, typeStart, typeStart + typeText.trim().length))
    }

    private fun splitTopLevel(s: String): List<String> {
      if (s.isBlank()) return emptyList()
      val parts = mutableListOf<String>()
      var depth = 0
      var start = 0
      s.forEachIndexed { i, c ->
        when (c) {
          '(', '<', '[', '{' -> depth++
          ')', '>', ']', '}' -> depth--
          ',' -> if (depth == 0) { parts += s.substring(start, i); start = i + 1 }
        }
      }
      parts += s.substring(start)
      return parts
    }
  }

  companion object {
    private val MODIFIERS = setOf(
      "public", "private", "protected", "internal", "external", "open", "abstract", "final", "override", "inline",
      "data", "sealed", "enum", "annotation", "companion", "inner", "suspend", "operator", "infix", "tailrec", "lateinit",
      "const", "value", "actual", "expect")
    private val PACKAGE = Regex("""^\s*package\s+([\w.\s]+?)\s*$""", RegexOption.MULTILINE)
    private val IMPORT = Regex("""^[ \t]*import\s+(\w+(?:\s*\.\s*\w+)*(?:\.\*)?)(?:[ \t]+as[ \t]+(\w+))?""", RegexOption.MULTILINE)
  }
}
