// Stand-in for the Java plug-in's com.intellij.lang.java.JavaParserDefinition: parses .java files into Java PSI, the
// plainest way, from the text: the package, the imports, classes (nested by their braces) with their methods (a body
// is a code block), fields and inner classes; code outside any class stands in an implicit class. Method bodies are not
// parsed further. Code fragments (PsiElementFactory, JavaCodeFragmentFactory) are parsed as statements or as members;
// what is not one is an error element. Editing an element (add, addAfter, addBefore, replace, delete) edits its file's
// text and parses the file again (the old elements go stale).
package com.intellij.lang.java

import com.intellij.lang.ParserDefinition
import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.JavaCodeFragment
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDeclarationStatement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiImplicitClass
import com.intellij.psi.PsiImportList
import com.intellij.psi.PsiImportStatement
import com.intellij.psi.PsiImportStatementBase
import com.intellij.psi.PsiImportStaticStatement
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiParameterList
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.testFramework.LightVirtualFile

/**
 * No lexer, file node type or comment tokens are given here, so createLexer throws and
 * getCommentTokens is empty; the Java plug-in's definition gives a Java lexer, the Java file
 * element type and the Java comment tokens.
 */
class JavaParserDefinition : ParserDefinition {
  override fun accepts(file: VirtualFile) = file.extension?.lowercase() == "java"

  override fun createFile(viewProvider: FileViewProvider): PsiFile =
    FileNode(viewProvider.virtualFile, viewProvider.project, viewProvider.contents.toString(), Kind.FILE).also { it.parse() }

  private enum class Kind { FILE, STATEMENTS, MEMBERS, PIECE }

  /** A node spanning [start, end) of its file's text. */
  private abstract class Node(val file: FileNode?, val start: Int, val end: Int) : PsiElement {
    var parentNode: PsiElement? = null

    /** The file this node is in (a file is in itself). */
    val fileNode: FileNode get() = file ?: this as FileNode
    val childNodes = mutableListOf<PsiElement>()

    fun <T : PsiElement> addChild(child: T): T = child.also { (it as? Node)?.parentNode = this; (it as? Leaf)?.parentNode = this; childNodes += it }

    override val project: Project get() = fileNode.project
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = childNodes.toTypedArray()
    override val text: String get() = fileNode.content.substring(start, end)
    override val textOffset: Int get() = start
    override val containingFile: PsiFile? get() = file
    override fun toString() = "${javaClass.simpleName}($text)"

    /** The indentation of this node's first line. */
    fun indent(): String = fileNode.indentAt(start)

    /** A member goes in before the closing brace, on lines of its own. */
    override fun add(element: PsiElement): PsiElement {
      val close = text.lastIndexOf('}').takeIf { it >= 0 }?.let { start + it } ?: end
      return fileNode.insertLines(fileNode.content.lastIndexOf('\n', close - 1) + 1, element, indent() + "    ")
    }

    /** The element goes on the lines after [anchor] (or on the caret's line, for a blank between elements); white space goes right after it. */
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement {
      if (anchor == null) return addBefore(element, firstChild)
      if (element is PsiWhiteSpace) return fileNode.insertAt(anchor.textRange.endOffset, element.text)
      val f = fileNode
      val at = (anchor as? Gap)?.let { f.lineStart(it.caret) } ?: f.nextLineStart(anchor.textRange.endOffset)
      return f.insertLines(at, element, (anchor as? Node)?.indent() ?: f.indentAt(at, true))
    }

    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement {
      val at = anchor?.textOffset ?: start
      return fileNode.insertAt(at, element.text)
    }

    override fun replace(newElement: PsiElement): PsiElement {
      fileNode.edit(start, end, newElement.text)
      return fileNode.nodeAt(start) ?: fileNode
    }

    override fun delete() {
      fileNode.edit(start, fileNode.nextLineStart(end).takeIf { fileNode.content.substring(end, it).isBlank() } ?: end, "")
    }
  }

  private open class FileNode(override val virtualFile: VirtualFile, override val project: Project, var content: String, val kind: Kind) :
    Node(null, 0, content.length), PsiJavaFile {
    var packageText = ""
    var imports: ImportList? = null
    override val name: String get() = virtualFile.name
    override val text: String get() = content
    override val containingFile: PsiFile get() = this
    override val parent: PsiElement? get() = null
    override val language: com.intellij.lang.Language get() = JavaLanguage.INSTANCE
    override val classes: Array<PsiClass> get() = childNodes.filterIsInstance<PsiClass>().toTypedArray()
    override val packageName: String get() = packageText
    override val importList: PsiImportList? get() = imports
    /** The whole file takes [newElement]'s text. */
    override fun replace(newElement: PsiElement): PsiElement {
      edit(0, content.length, newElement.text)
      return this
    }

    /** A class or member goes at the end of the file. */
    override fun add(element: PsiElement): PsiElement {
      val at = content.trimEnd().length
      edit(at, content.length, "\n\n" + element.text.trimIndent().trim() + "\n")
      return nodeAt(at + 2) ?: this
    }

    /** The innermost element at [offset]; a blank between elements is a white space there. */
    override fun findElementAt(offset: Int): PsiElement? {
      // The element found may be a composite node, such as a method or a statement, since most
      // text here has no leaves; IntelliJ's findElementAt gives the leaf token at the offset.
      if (offset !in content.indices) return null
      var e: Node = this
      while (true) {
        val child = e.childNodes.firstOrNull { it.textRange.startOffset <= offset && offset < it.textRange.endOffset } ?: break
        if (child !is Node) return child
        e = child
      }
      // A blank between elements gives a new white space each time, which is in no children list;
      // in IntelliJ, white space is a leaf of the tree.
      if (content[offset].isWhitespace()) {
        var a = offset
        var b = offset
        while (a > e.start && content[a - 1].isWhitespace()) a--
        while (b < e.end && content[b].isWhitespace()) b++
        return Gap(this, a, b, offset).also { it.parentNode = e }
      }
      return e
    }

    fun nodeAt(offset: Int): Node? {
      var found: Node? = null
      fun walk(n: Node) {
        for (c in n.childNodes) if (c is Node && c.start <= offset && offset < c.end) {
          if (c.start == offset && found == null) found = c
          walk(c)
        }
      }
      walk(this)
      return found
    }

    /** Replaces [from, to) of the text with [replacement] and parses the file again. */
    fun edit(from: Int, to: Int, replacement: String) {
      content = content.replaceRange(from, to, replacement)
      childNodes.clear(); imports = null; packageText = ""
      parse()
    }

    /** Inserts [element]'s text at [at] as it is; the element there after. */
    fun insertAt(at: Int, text: String): PsiElement {
      edit(at, at, text)
      return nodeAt(at) ?: findElementAt(at) ?: this
    }

    /** Inserts [element]'s text indented by [indent] on lines of its own at the line start [at], a blank line apart. */
    fun insertLines(at: Int, element: PsiElement, indent: String): PsiElement {
      val lines = element.text.trimIndent().trim().lines().joinToString("\n") { if (it.isBlank()) "" else indent + it }
      val before = content.substring(0, at).trimEnd()
      val blank = if (before.isEmpty() || before.endsWith("{")) "" else "\n"
      val isImport = element is PsiImportStatementBase
      val text = (if (isImport) "" else blank) + lines + "\n"
      edit(at, at, text)
      return nodeAt(at + text.indexOf(lines) + indent.length) ?: this
    }

    fun lineStart(offset: Int) = content.lastIndexOf('\n', offset - 1) + 1

    fun nextLineStart(offset: Int) = content.indexOf('\n', offset).let { if (it < 0) content.length else it + 1 }

    /** The blanks at the start of [offset]'s line (or of the next line with code, if [next]). */
    fun indentAt(offset: Int, next: Boolean = false): String {
      var s = lineStart(offset)
      if (next) while (s < content.length && content.substring(s, nextLineStart(s)).isBlank() && nextLineStart(s) > s) s = nextLineStart(s)
      return content.substring(s).takeWhile { it == ' ' || it == '\t' }
    }

    fun parse() = Parser(this).parse()
  }

  /** A fragment of statements or members, with the imports its code sees. */
  private class FragmentNode(virtualFile: VirtualFile, project: Project, content: String, kind: Kind) :
    FileNode(virtualFile, project, content, kind), JavaCodeFragment {
    val extraImports = mutableListOf<String>()

    override fun addImportsFromString(imports: String) {
      extraImports += imports.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
  }

  /** The blanks between elements around the offset asked for. */
  private class Gap(val file: FileNode, val start: Int, val end: Int, val caret: Int) : PsiWhiteSpace {
    var parentNode: PsiElement? = null
    override val project: Project get() = file.project
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = emptyArray()
    override val text: String get() = file.content.substring(start, end)
    override val textOffset: Int get() = start
    override val containingFile: PsiFile get() = file

    override val prevSibling: PsiElement?
      get() = (parentNode as? Node)?.childNodes?.lastOrNull { it.textRange.endOffset <= start }

    override val nextSibling: PsiElement?
      get() = (parentNode as? Node)?.childNodes?.firstOrNull { it.textRange.startOffset >= end }
  }

  /**
   * Every leaf here is a PsiIdentifier, even a code block's left brace, which in IntelliJ is a
   * Java token and no identifier.
   */
  private class Leaf(val file: FileNode, val start: Int, val end: Int, override val elementType: IElementType) : LeafPsiElement, PsiIdentifier {
    var parentNode: PsiElement? = null
    override val text: String get() = file.content.substring(start, end)
    override val project: Project get() = file.project
    override val parent: PsiElement? get() = parentNode
    override val textOffset: Int get() = start
    override val containingFile: PsiFile get() = file
  }

  private class ImportList(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiImportList {
    override val allImportStatements: Array<PsiImportStatementBase> get() = childNodes.filterIsInstance<PsiImportStatementBase>().toTypedArray()

    /** An import goes on the line after the last one (after the package line, or at the top, for the first). */
    override fun add(element: PsiElement): PsiElement {
      val f = file!!
      val at = if (childNodes.isNotEmpty()) f.nextLineStart(end) else
        Regex("""^\s*package\s+[\w.]+\s*;[ \t]*\n?""").find(f.content)?.range?.last?.plus(1)?.let { f.nextLineStart(it - 1) } ?: 0
      val rest = f.content.substring(at)
      val pad = if (childNodes.isEmpty() && at > 0 && !f.content.substring(0, at).endsWith("\n\n")) "\n" else ""
      val after = if (childNodes.isEmpty() && rest.isNotBlank() && !rest.startsWith("\n")) "\n" else ""
      f.edit(at, at, pad + element.text.trim() + "\n" + after)
      return f.imports?.childNodes?.filterIsInstance<PsiImportStatementBase>()?.firstOrNull { it.text == element.text.trim() } ?: f
    }
  }

  private class Reference(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiJavaCodeReferenceElement {
    override val qualifiedName: String get() = text.replace(Regex("""\s"""), "")
  }

  private open class Import(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiImportStatement {
    var reference: Reference? = null
    override val importReference: PsiJavaCodeReferenceElement? get() = reference
    /**
     * For an on-demand import, the reference here keeps its `.*`, so the name is java.util.* for
     * `import java.util.*;`, while IntelliJ's reference stops before `.*` and the name is
     * java.util.
     */
    override val qualifiedName: String? get() = reference?.qualifiedName
  }

  /**
   * A static import is a PsiImportStatement here too, so it passes checks for one; in IntelliJ,
   * the two kinds share only PsiImportStatementBase.
   */
  private class StaticImport(file: FileNode, start: Int, end: Int) : Import(file, start, end), PsiImportStaticStatement

  private open class ClassNode(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiClass, PsiNamedElement, PsiNameIdentifierOwner {
    var nameLeaf: Leaf? = null
    override val containingFile: PsiFile get() = file!!
    override val name: String? get() = nameLeaf?.text
    override val nameIdentifier: PsiIdentifier? get() = nameLeaf
    override val containingClass: PsiClass? get() = parentNode as? PsiClass
    override val qualifiedName: String?
      get() = name?.let { n -> containingClass?.qualifiedName?.let { "$it.$n" } ?: listOf(file!!.packageText, n).filter { it.isNotEmpty() }.joinToString(".") }
    override val innerClasses: Array<PsiClass> get() = childNodes.filterIsInstance<PsiClass>().toTypedArray()
    override val methods: Array<PsiMethod> get() = childNodes.filterIsInstance<PsiMethod>().toTypedArray()
    override val fields: Array<PsiField> get() = childNodes.filterIsInstance<PsiField>().toTypedArray()
  }

  private class ImplicitClass(file: FileNode, start: Int, end: Int) : ClassNode(file, start, end), PsiImplicitClass

  private class Type(val typeText: String) : PsiType() {
    /**
     * The type's text is kept as written, qualifiers included, while IntelliJ's presentable text
     * drops package qualifiers, giving List<String> for java.util.List<String>.
     */
    override val presentableText: String get() = typeText
  }

  private class Method(file: FileNode, start: Int, end: Int, private val typeText: String?) : Node(file, start, end), PsiMethod {
    var nameLeaf: Leaf? = null
    var block: CodeBlock? = null
    lateinit var params: Params
    private var words: Set<String> = emptySet()
    override val name: String get() = nameLeaf!!.text
    override val nameIdentifier: PsiIdentifier? get() = nameLeaf
    override val containingClass: PsiClass? get() = parentNode as? PsiClass
    override val parameterList: PsiParameterList get() = params
    override val isConstructor: Boolean get() = typeText == null
    override val returnType: PsiType? get() = typeText?.let(::Type)
    override val body: PsiCodeBlock? get() = block
    /**
     * Only modifiers written in the declaration count here; IntelliJ also counts implied ones,
     * such as public and abstract for an interface's methods.
     */
    override fun hasModifier(modifier: JvmModifier): Boolean = modifier.name.lowercase() in words
    fun modifiers(head: String) { words = head.split(Regex("""\s+""")).toSet() }
  }

  private class Params(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiParameterList {
    override val parameters: Array<PsiParameter> get() = childNodes.filterIsInstance<PsiParameter>().toTypedArray()
  }

  private class Param(file: FileNode, start: Int, end: Int, override val name: String, typeText: String) : Node(file, start, end), PsiParameter {
    override val type: PsiType = Type(typeText)
  }

  private class Field(file: FileNode, start: Int, end: Int, override val name: String, typeText: String) : Node(file, start, end), PsiField {
    override val type: PsiType = Type(typeText)
    override val containingClass: PsiClass? get() = parentNode as? PsiClass
    /**
     * Only modifiers written before any `=` count here; IntelliJ also counts implied ones, such as
     * public static final for an interface's fields.
     */
    override fun hasModifier(modifier: JvmModifier): Boolean = Regex("\\b${modifier.name.lowercase()}\\b").containsMatchIn(text.substringBefore('='))
  }

  private class CodeBlock(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiCodeBlock

  private open class Statement(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiStatement

  private class DeclarationStatement(file: FileNode, start: Int, end: Int) : Statement(file, start, end), PsiDeclarationStatement

  private class Comment(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiComment

  private class Space(file: FileNode, start: Int, end: Int) : Node(file, start, end), PsiWhiteSpace

  private class ErrorNode(file: FileNode, start: Int, end: Int, override val errorDescription: String) : Node(file, start, end), PsiErrorElement

  private class Parser(val file: FileNode) {
    private val text = file.content

    /** The text with comments and the insides of string and character literals blanked. */
    private val masked: String = run {
      val b = StringBuilder(text)
      var i = 0
      fun blank(from: Int, to: Int) { for (k in from until minOf(to, b.length)) if (b[k] != '\n') b[k] = ' ' }
      while (i < text.length) {
        when {
          text.startsWith("//", i) -> { val e = text.indexOf('\n', i).let { if (it < 0) text.length else it }; blank(i, e); i = e }
          text.startsWith("/*", i) -> { val e = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; blank(i, e); i = e }
          text[i] == '"' || text[i] == '\'' -> {
            var e = i + 1
            while (e < text.length && text[e] != text[i] && text[e] != '\n') e += if (text[e] == '\\') 2 else 1
            blank(i + 1, e); i = minOf(e + 1, text.length)
          }
          else -> i++
        }
      }
      b.toString()
    }

    private fun matching(open: Int, o: Char, c: Char): Int {
      var depth = 0
      for (i in open until masked.length) {
        if (masked[i] == o) depth++ else if (masked[i] == c && --depth == 0) return i
      }
      return -1
    }

    private fun skipBlanks(i: Int): Int { var k = i; while (k < masked.length && masked[k].isWhitespace()) k++; return k }

    fun parse() {
      var i = 0
      if (file.kind == Kind.PIECE) {
        val s = skipBlanks(0)
        file.addChild(if (text.substring(s).startsWith("/")) Comment(file, s, text.trimEnd().length) else Space(file, 0, text.length))
        return
      }
      PACKAGE.matchAt(masked, skipBlanks(0))?.let { m -> file.packageText = m.groupValues[1]; i = m.range.last + 1 }
      // The imports: one list in a file, each one a child of a fragment.
      val importNodes = mutableListOf<Import>()
      while (true) {
        val m = IMPORT.matchAt(masked, skipBlanks(i)) ?: break
        val node = if (m.groupValues[1].isNotEmpty()) StaticImport(file, m.range.first, m.range.last + 1) else Import(file, m.range.first, m.range.last + 1)
        val ref = m.groups[2]!!.range
        node.reference = node.addChild(Reference(file, ref.first, ref.last + 1))
        importNodes += node
        i = m.range.last + 1
      }
      if (file.kind == Kind.FILE) {
        val list = ImportList(file, importNodes.firstOrNull()?.start ?: i, importNodes.lastOrNull()?.end ?: i)
        importNodes.forEach { list.addChild(it) }
        file.imports = file.addChild(list)
      } else {
        importNodes.forEach { file.addChild(it) }
      }
      when (file.kind) {
        Kind.FILE -> {
          val loose = mutableListOf<IntRange>()
          members(file, i, text.length, topLevel = true, loose = loose)
          if (loose.isNotEmpty()) {
            val implicit = ImplicitClass(file, loose.first().first, loose.last().last + 1)
            file.childNodes.removeAll { it is Node && it !is ImportList && it.start >= implicit.start && it.end <= implicit.end }
            file.addChild(implicit)
            members(implicit, implicit.start, implicit.end, topLevel = false, loose = null)
          }
        }
        Kind.MEMBERS -> members(file, i, text.length, topLevel = false, loose = null)
        else -> statements(file, i, text.length)
      }
    }

    /** The member declaration whose text is [from, to), head being the text before its body or `;`. */
    private fun member(owner: Node, from: Int, to: Int, bodyOpen: Int?): Node? {
      val head = masked.substring(from, bodyOpen ?: to)
      val cls = CLASS_HEAD.find(head)
      if (cls != null && bodyOpen != null) {
        val node = owner.addChild(ClassNode(file, from, to))
        val n = cls.groups[1]!!.range
        node.nameLeaf = node.addChild(Leaf(file, from + n.first, from + n.last + 1, JavaTokenType.IDENTIFIER))
        val close = matching(bodyOpen, '{', '}').takeIf { it >= 0 } ?: (to - 1)
        members(node, bodyOpen + 1, close, topLevel = false, loose = null)
        return node
      }
      val m = METHOD_HEAD.find(head)?.takeIf { !head.substring(0, it.range.first).contains('=') }
      if (m != null) {
        val before = head.substring(0, m.groups[1]!!.range.first).replace(ANNOTATION, " ").trim()
        val words = before.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        val typeWords = words.filter { it !in MODIFIERS && !it.startsWith("<") }
        if (typeWords.any { it in KEYWORDS }) return null
        val node = owner.addChild(Method(file, from, to, typeWords.lastOrNull()))
        node.modifiers(before)
        val n = m.groups[1]!!.range
        node.nameLeaf = node.addChild(Leaf(file, from + n.first, from + n.last + 1, JavaTokenType.IDENTIFIER))
        val open = from + m.groups[2]!!.range.first
        val close = matching(open, '(', ')').takeIf { it >= 0 } ?: return node
        node.params = node.addChild(Params(file, open, close + 1))
        var p = open + 1
        for (part in splitTopLevel(masked.substring(open + 1, close))) {
          val t = part.trim()
          val pn = Regex("""(\w+)\s*$""").find(t)
          if (pn != null) {
            val s = p + part.indexOf(t)
            node.params.addChild(Param(file, s, s + t.length, pn.groupValues[1], t.substring(0, pn.range.first).replace(ANNOTATION, " ").trim().removePrefix("final ").trim()))
          }
          p += part.length + 1
        }
        if (bodyOpen != null) {
          val block = node.addChild(CodeBlock(file, bodyOpen, to))
          block.addChild(Leaf(file, bodyOpen, bodyOpen + 1, JavaTokenType.LBRACE))
          node.block = block
        }
        return node
      }
      // A declaration of several variables, such as `int a, b;`, gives only one field here;
      // IntelliJ gives a field for each variable.
      val f = FIELD.find(head.substringBefore('='))?.takeIf { bodyOpen == null || head.contains('=') } ?: return null
      val typeText = head.substring(0, f.range.first).replace(ANNOTATION, " ").split(Regex("""\s+""")).filter { it.isNotEmpty() && it !in MODIFIERS }
      if (typeText.isEmpty() || typeText.any { it in KEYWORDS }) return null
      val node = owner.addChild(Field(file, from, to, f.groupValues[1], typeText.joinToString(" ")))
      node.addChild(Leaf(file, from + f.groups[1]!!.range.first, from + f.groups[1]!!.range.last + 1, JavaTokenType.IDENTIFIER))
      return node
    }

    /**
     * The members in [from, to) of [owner]; at the top level ([loose] given) only classes are members, and the ranges
     * of other code go to [loose]. Outside a file, code that is no member is an error.
     */
    private fun members(owner: Node, from: Int, to: Int, topLevel: Boolean, loose: MutableList<IntRange>?) {
      var i = skipBlanks(from)
      while (i < to) {
        val (end, bodyOpen) = pieceEnd(i, to)
        val node = if (topLevel && !CLASS_HEAD.containsMatchIn(masked.substring(i, bodyOpen ?: end))) null else member(owner, i, end, bodyOpen)
        if (node == null) {
          if (loose != null) loose += i until end
          else if (masked.substring(i, end).isNotBlank() && !masked.substring(i, end).trim().startsWith("{") && !masked.substring(i, end).trim().startsWith("static {")) {
            owner.addChild(ErrorNode(file, i, end, "Unexpected code: a declaration expected"))
          }
        }
        i = skipBlanks(end)
      }
    }

    /** The statements in [from, to) of a fragment; a method declaration there is an error. */
    private fun statements(owner: Node, from: Int, to: Int) {
      var i = skipBlanks(from)
      while (i < to) {
        val (end, bodyOpen) = pieceEnd(i, to)
        val head = masked.substring(i, bodyOpen ?: end).trim()
        val firstWord = Regex("""^\w+""").find(head)?.value
        val node = when {
          end == to && bodyOpen == null && !head.endsWith(";") && head.isNotEmpty() -> ErrorNode(file, i, end, "';' expected")
          firstWord != null && firstWord in STATEMENT_KEYWORDS -> Statement(file, i, end)
          CLASS_HEAD.containsMatchIn(head) && bodyOpen != null -> DeclarationStatement(file, i, end)
          bodyOpen != null && METHOD_HEAD.find(head)?.let { m -> !head.substring(0, m.range.first).contains('=') && head.substring(0, m.groups[1]!!.range.first).isNotBlank() } == true ->
            ErrorNode(file, i, end, "A method is no statement")
          LOCAL.matchAt(head, 0)?.let { it.groupValues[1].split(Regex("""\s+""")).none { w -> w in KEYWORDS } } == true -> DeclarationStatement(file, i, end)
          else -> Statement(file, i, end)
        }
        owner.addChild(node)
        i = skipBlanks(end)
      }
    }

    /**
     * Where the declaration or statement starting at [from] ends: after its `;`, or after the braces of its body (the
     * body's `{` is given too); braces after an `=` belong to an initializer.
     */
    private fun pieceEnd(from: Int, to: Int): Pair<Int, Int?> {
      var i = from
      var sawAssign = false
      while (i < to) {
        when (masked[i]) {
          ';' -> return (i + 1) to null
          '=' -> sawAssign = true
          '(' -> { i = matching(i, '(', ')').takeIf { it in i until to } ?: return to to null }
          '{' -> {
            val close = matching(i, '{', '}').takeIf { it in i until to } ?: return to to null
            if (!sawAssign) {
              // `if (...) { } else { }`, `try { } catch (...) { }`: the statement goes on after its block.
              val next = Regex("""^\s*(else|catch|finally|while)\b""").find(masked.substring(close + 1, to))
              if (next == null) return (close + 1) to i
              i = close + next.range.last + 1
              continue
            }
            i = close
          }
        }
        i++
      }
      return to to null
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
      "public", "protected", "private", "static", "final", "abstract", "native", "synchronized", "transient", "volatile",
      "strictfp", "default", "sealed", "non-sealed")
    private val KEYWORDS = setOf("return", "throw", "new", "if", "else", "for", "while", "do", "switch", "try", "catch", "case", "break", "continue", "yield", "assert")
    private val STATEMENT_KEYWORDS = KEYWORDS + setOf("synchronized", "this", "super")
    private val PACKAGE = Regex("""package\s+([\w.\s]+?)\s*;""")
    private val IMPORT = Regex("""import\s+(static\s+)?([\w.\s]+?(?:\.\s*\*)?)\s*;""")
    private val ANNOTATION = Regex("""@[\w.]+(\s*\([^)]*\))?""")
    private val CLASS_HEAD = Regex("""(?:^|\s)(?:class|interface|enum|record|@interface)\s+(\w+)""")
    private val METHOD_HEAD = Regex("""(\w+)\s*(\()[^()]*(?:\([^()]*\)[^()]*)*\)\s*(?:throws\s+[\w.,\s]+)?\s*$""")
    private val FIELD = Regex("""(\w+)\s*(?:\[\s*])*\s*;?\s*$""")
    private val LOCAL = Regex("""^((?:final\s+)?[\w.]+(?:<[^;=]*>)?(?:\[\s*])*)\s+\w+\s*(=|;)""")

    private fun lightFile(project: Project, text: String, kind: Kind): FileNode =
      (if (kind == Kind.FILE) FileNode(LightVirtualFile("dummy.java", text), project, text, kind)
      else FragmentNode(LightVirtualFile("fragment.java", text), project, text, kind)).also { it.parse() }

    /** [text] as code of a light Java file. */
    internal fun parseFile(project: Project, text: String): PsiJavaFile = lightFile(project, text, Kind.FILE)

    /** [text] as a fragment of statements, or else of class members. */
    internal fun parseFragment(project: Project, text: String, statements: Boolean): JavaCodeFragment =
      lightFile(project, text, if (statements) Kind.STATEMENTS else Kind.MEMBERS) as JavaCodeFragment

    /** [text] as a comment or a white space. */
    internal fun parsePiece(project: Project, text: String): PsiElement = lightFile(project, text, Kind.PIECE).children.first()
  }
}
