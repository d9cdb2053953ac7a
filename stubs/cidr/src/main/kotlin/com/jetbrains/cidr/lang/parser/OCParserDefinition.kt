// Stand-in for CIDR's com.jetbrains.cidr.lang.parser.OCParserDefinition: parses C/C++ files into the OC PSI, the
// plainest way, from the text: function declarations and definitions at the top level (also in `extern "C"` blocks)
// with their return and parameter types, function-pointer fields of structs (jni.h's function tables) as function
// declarations, array tables with braced initializers (`JNINativeMethod methods[] = {{"name", "()V", fn}}`), and in
// function bodies the calls through `->`/`.` (as JNI code makes them),
// local declarators with their initializers, names and string literals. Types are read as written, the jni.h typedefs
// resolved as jni.h declares them for C and for C++; the preprocessor is not run.
package com.jetbrains.cidr.lang.parser

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.psi.OCArgumentList
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCParameterDeclaration
import com.jetbrains.cidr.lang.psi.OCParameterList
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType

class OCParserDefinition : ParserDefinition {
  /**
   * Objective-C files (.m, .mm) and the .c++, .hxx, .h++ and .inl extensions are not parsed here,
   * though LanguageUtils in these stubs counts them as supported; CIDR's parser also handles
   * Objective-C.
   */
  override fun accepts(file: VirtualFile) = file.extension?.lowercase() in EXTENSIONS

  override fun createFile(viewProvider: FileViewProvider): PsiFile {
    val vf = viewProvider.virtualFile
    val file = FileNode(vf, viewProvider.project, viewProvider.contents.toString())
    // The tree is built at once by regular expressions over the text; unlike a PSI tree from
    // IntelliJ's PsiBuilder, it has no nodes for whitespace, punctuation or unparsed text, so the
    // children do not cover the file and the gaps between them belong to no element.
    Parser(file).parse()
    return file
  }

  /** A node spanning [start, end) of its file's text. */
  private abstract class Node(val file: FileNode?, var start: Int, var end: Int) : OCElement {
    var parentNode: PsiElement? = null
    val childNodes = mutableListOf<Node>()

    fun <T : Node> add(child: T): T = child.also { it.parentNode = this; childNodes += it }

    override val project: Project get() = file!!.project
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = childNodes.toTypedArray()
    override val text: String get() = file!!.content.substring(start, end)
    override val textOffset: Int get() = start
    override val containingFile: PsiFile? get() = file
    override fun toString() = "${javaClass.simpleName}($text)"
  }

  private class FileNode(override val virtualFile: VirtualFile, override val project: Project, val content: String) :
    Node(null, 0, content.length), OCFile {
    override val name: String get() = virtualFile.name
    override val text: String get() = content
    override val containingFile: PsiFile get() = this
    override val parent: PsiElement? get() = null

    /**
     * Returns the innermost parsed node holding the offset, or the file itself where none does;
     * IntelliJ's findElementAt returns the leaf token at the offset instead, so callers here can
     * get a composite node or the whole file.
     */
    override fun findElementAt(offset: Int): PsiElement? {
      if (offset !in content.indices) return null
      var node: Node = this
      while (true) node = node.childNodes.firstOrNull { offset >= it.start && offset < it.end } ?: return node
    }
  }

  private class Leaf(file: FileNode, start: Int, end: Int) : Node(file, start, end)

  /** A function's name token, in its declarator. */
  private class NameToken(file: FileNode, start: Int, end: Int) : Node(file, start, end), com.intellij.psi.impl.source.tree.LeafPsiElement {
    override val elementType = com.intellij.psi.tree.IElementType("IDENTIFIER")
    override val children: Array<PsiElement> get() = emptyArray()
  }

  /** A declarator spans its name, or (with [declaredName]) its name and its braced initializer. */
  private class Declarator(
    file: FileNode, start: Int, end: Int, override val resolvedType: OCType?, val declaredName: String? = null,
  ) : Node(file, start, end), OCDeclarator {
    override var initializer: OCExpression? = null
    override val name: String get() = declaredName ?: text.ifEmpty { "<unnamed>" }
    override val parent: PsiElement get() = parentNode!!
  }

  private class CompoundInitializer(file: FileNode, start: Int, end: Int) : Node(file, start, end), OCCompoundInitializer {
    override val initializers: List<com.jetbrains.cidr.lang.psi.OCElement> get() = childNodes.toList()
    override val initializerExpressions: List<OCExpression> get() = childNodes.filterIsInstance<OCExpression>()
  }

  private class ParameterList(file: FileNode, start: Int, end: Int) : Node(file, start, end), OCParameterList {
    override val parameterDeclarations: List<OCParameterDeclaration> get() = childNodes.filterIsInstance<OCParameterDeclaration>()
  }

  private class Parameter(file: FileNode, start: Int, end: Int, override val resolvedType: OCType) : Node(file, start, end), OCParameterDeclaration {
    override val declarator: OCDeclarator? get() = childNodes.firstOrNull() as? OCDeclarator
  }

  private class Function(file: FileNode, start: Int, end: Int, override val returnType: OCType) : Node(file, start, end), OCFunctionDeclaration {
    lateinit var nameDeclarator: Declarator
    var returnTypeNode: Leaf? = null
    var paramList: ParameterList? = null
    override val declarator: OCDeclarator get() = nameDeclarator
    override val name: String? get() = nameDeclarator.text
    override val nameIdentifier: PsiElement get() = nameDeclarator.childNodes.firstOrNull() ?: nameDeclarator
    override val returnTypeElement: OCElement? get() = returnTypeNode
    override val parameterList: OCParameterList? get() = paramList
  }

  private class Literal(file: FileNode, start: Int, end: Int, override val resolvedType: OCType) : Node(file, start, end), OCLiteralExpression

  private class Reference(file: FileNode, start: Int, end: Int, override val resolvedType: OCType) : Node(file, start, end), OCReferenceExpression

  private class Qualified(
    file: FileNode, start: Int, end: Int,
    override val qualifier: OCExpression,
    override val qualifyingTokenKind: OCPunctuatorElementType,
    override val identifyingElement: PsiElement?,
  ) : Node(file, start, end), OCQualifiedExpression {
    /**
     * Always void here, as for calls; the OC PSI resolves the type of a member access, this stub
     * does not.
     */
    override val resolvedType: OCType get() = OCVoidType()
  }

  private class Arguments(file: FileNode, start: Int, end: Int) : Node(file, start, end), OCArgumentList {
    var closing: Leaf? = null
    override val arguments: List<OCExpression> get() = childNodes.filterIsInstance<OCExpression>()
    override val rightPar: PsiElement? get() = closing
  }

  /** A call; its type is unknown to this parser (void), so JNI's inference follows its data flow instead. */
  private class Call(file: FileNode, start: Int, end: Int) : Node(file, start, end), OCCallExpression {
    override val resolvedType: OCType get() = OCVoidType()
    override val argumentList: OCArgumentList get() = childNodes.filterIsInstance<OCArgumentList>().single()
  }

  private class Parser(val file: FileNode) {
    private val text = file.content
    private val isCpp = file.isCpp

    /** The text with comments, preprocessor lines and the insides of literals blanked, so that they hold no syntax. */
    private val masked: String = run {
      val b = StringBuilder(text)
      var i = 0
      fun blank(from: Int, to: Int) { for (k in from until minOf(to, b.length)) if (b[k] != '\n') b[k] = ' ' }
      while (i < text.length) {
        val c = text[i]
        when {
          text.startsWith("//", i) -> { val e = text.indexOf('\n', i).let { if (it < 0) text.length else it }; blank(i, e); i = e }
          text.startsWith("/*", i) -> { val e = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; blank(i, e); i = e }
          c == '#' && text.substring(text.lastIndexOf('\n', i - 1) + 1, i).isBlank() -> {
            var e = i
            while (e < text.length && text[e] != '\n') e = if (text[e] == '\\') e + 2 else e + 1
            blank(i, e); i = e
          }
          c == '"' || c == '\'' -> { val e = literalEnd(i); blank(i + 1, e - 1); i = e }
          else -> i++
        }
      }
      // `extern "C" {` blocks: their braces are dropped so their functions stand at the top level.
      Regex("""extern\s*"\s*"\s*\{""").findAll(b.toString()).toList().forEach { m ->
        val close = matching(b, m.range.last)
        blank(m.range.first, m.range.last + 1)
        if (close >= 0) b[close] = ' '
      }
      b.toString()
    }

    private fun literalEnd(from: Int): Int {
      var i = from + 1
      while (i < text.length && text[i] != text[from] && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
      return minOf(i + 1, text.length)
    }

    /** The index of the bracket closing the one at [open], or -1. */
    private fun matching(s: CharSequence, open: Int): Int {
      val o = s[open]
      val c = when (o) { '(' -> ')'; '{' -> '}'; else -> ']' }
      var depth = 0
      for (i in open until s.length) {
        if (s[i] == o) depth++ else if (s[i] == c && --depth == 0) return i
      }
      return -1
    }

    /** The brace depth at each offset. */
    private val depth: IntArray = IntArray(masked.length + 1).also { d ->
      var level = 0
      masked.forEachIndexed { i, c -> if (c == '{') level++; d[i] = level; if (c == '}') level-- }
    }

    fun parse() {
      var pos = 0
      while (true) {
        val m = FUNCTION.find(masked, pos) ?: break
        val nameGroup = m.groups[2]!!
        val pre = m.groups[1]!!
        if (nameGroup.value in KEYWORDS || depth[m.range.first] > 0) { pos = m.range.last; continue }
        val bodyOpen = m.range.last
        val end = if (masked[bodyOpen] == '{') matching(masked, bodyOpen).let { if (it < 0) text.length else it + 1 } else bodyOpen + 1
        function(m, end)
        pos = end
      }
      val functions = file.childNodes.toList()
      fun outsideFunctions(at: Int) = functions.none { at >= it.start && at < it.end }
      FIELD_FUNCTION.findAll(masked).filter { depth[it.range.first] > 0 && outsideFunctions(it.range.first) }
        .forEach { function(it, it.range.last + 1) }
      TABLE.findAll(masked).filter { depth[it.range.first] == 0 && outsideFunctions(it.range.first) }.forEach { table(file, it) }
      file.childNodes.sortBy { it.start }
    }

    /** An array table `T name[] = { ... }`: its declarator (a pointer to T) holds the braced initializer. */
    private fun table(parent: Node, m: MatchResult): Int {
      val open = m.range.last
      val close = matching(masked, open).let { if (it < 0) masked.length - 1 else it }
      val name = m.groups[2]!!
      val d = parent.add(Declarator(file, name.range.first, close + 1, typeOf(m.groups[1]!!.value + " *"), name.value))
      compound(d, open, close)
      return close + 1
    }

    /** A braced initializer [open, close]: nested braces, string literals and other expressions as written. */
    private fun compound(parent: Node, open: Int, close: Int) {
      val c = parent.add(CompoundInitializer(file, open, close + 1))
      var from = open + 1
      for (part in splitTopLevel(masked.substring(open + 1, close))) {
        val s = skipSpaces(from)
        val e = from + part.trimEnd().length
        if (s < e) when (masked[s]) {
          '{' -> compound(c, s, matching(masked, s).let { if (it < 0) close - 1 else it })
          '"' -> c.add(Literal(file, s, literalEnd(s), OCPointerType(OCIntType("char", true, 1))))
          else -> c.add(Reference(file, s, e, OCVoidType()))
        }
        from += part.length + 1
      }
    }

    private fun function(m: MatchResult, end: Int) {
      val pre = m.groups[1]!!
      val typeWords = Regex("""[A-Za-z_]\w*|\*|&""").findAll(pre.value).filter { it.value !in SPECIFIERS }.toList()
      val typeStart = typeWords.firstOrNull()?.let { pre.range.first + it.range.first }
      val typeEnd = typeWords.lastOrNull()?.let { pre.range.first + it.range.last + 1 }
      val typeText = if (typeStart != null) text.substring(typeStart, typeEnd!!) else "int"
      val f = file.add(Function(file, pre.range.first + (pre.value.length - pre.value.trimStart().length), end, typeOf(typeText)))
      if (typeStart != null) f.returnTypeNode = f.add(Leaf(file, typeStart, typeEnd!!))
      val nameGroup = m.groups[2]!!
      f.nameDeclarator = f.add(Declarator(file, nameGroup.range.first, nameGroup.range.last + 1, typeOf(typeText)))
      f.nameDeclarator.add(NameToken(file, nameGroup.range.first, nameGroup.range.last + 1))
      val open = masked.indexOf('(', nameGroup.range.last)
      val close = matching(masked, open)
      val list = f.add(ParameterList(file, open, close + 1)).also { f.paramList = it }
      val inner = masked.substring(open + 1, close)
      if (inner.isNotBlank() && inner.trim() != "void") {
        var from = open + 1
        for (part in inner.split(',')) {
          parameter(list, from, from + part.length)
          from += part.length + 1
        }
      }
      list.add(Leaf(file, close, close + 1))
      val bodyOpen = masked.indexOf('{', close)
      if (bodyOpen in 0 until end) body(f, bodyOpen + 1, end - 1)
    }

    private fun parameter(list: ParameterList, from: Int, to: Int) {
      val s = from + (masked.substring(from, to).length - masked.substring(from, to).trimStart().length)
      val e = from + masked.substring(from, to).trimEnd().length
      if (s >= e) return
      val words = Regex("""[A-Za-z_]\w*""").findAll(masked.substring(s, e)).toList()
      val last = words.lastOrNull()
      // The last name is the parameter's unless the declaration is a type alone (`jint`, `JNIEnv *`).
      val named = last != null && words.size > 1 && last.value !in TYPE_WORDS && masked.substring(s + last.range.last + 1, e).isBlank()
      val typeText = if (named) text.substring(s, s + last!!.range.first).trim() else text.substring(s, e)
      val p = list.add(Parameter(file, s, e, typeOf(typeText)))
      val declarator = if (named) Declarator(file, s + last!!.range.first, s + last.range.last + 1, p.resolvedType)
                       else Declarator(file, e, e, p.resolvedType)
      p.add(declarator)
    }

    /** Declarators, calls, names and literals of a function body [from, to). */
    private fun body(parent: Node, from: Int, to: Int) {
      var i = from
      while (i < to) {
        val c = masked[i]
        when {
          c == '"' -> { val e = literalEnd(i); parent.add(Literal(file, i, e, OCPointerType(OCIntType("char", true, 1)))); i = e }
          c.isLetter() || c == '_' || c == '(' -> i = expression(parent, i, to)
          else -> i++
        }
      }
    }

    /**
     * An expression at [at]: a string literal, a table, a call `q->name(args)`, `(*q)->name(args)` or `name(args)`, a
     * declaration `T x = ...`, or a name; returns where it ends.
     */
    private fun expression(parent: Node, at: Int, to: Int): Int {
      if (masked[at] == '"') return literalEnd(at).also { parent.add(Literal(file, at, it, OCPointerType(OCIntType("char", true, 1)))) }
      TABLE.matchAt(masked, at)?.takeIf { it.range.last < to }?.let { m -> return table(parent, m) }
      CALL.matchAt(masked, at)?.takeIf { it.range.last < to && it.groups[3]!!.value !in KEYWORDS }?.let { m -> return call(parent, m) }
      DECLARATION.matchAt(masked, at)?.takeIf { it.range.last < to && it.groups[1]!!.value !in KEYWORDS }?.let { m ->
        val name = m.groups[2]!!
        val d = parent.add(Declarator(file, name.range.first, name.range.last + 1, typeOf(m.groups[1]!!.value)))
        val next = skipSpaces(m.range.last + 1)
        if (next < to && masked[next] != ';' && masked[next] != ',') {
          val before = parent.childNodes.size
          val end = expression(parent, next, to)
          d.initializer = parent.childNodes.drop(before).firstOrNull() as? OCExpression
          return end
        }
        return m.range.last + 1
      }
      val word = Regex("""[A-Za-z_]\w*""").matchAt(masked, at) ?: return at + 1
      if (word.value !in KEYWORDS) parent.add(Reference(file, at, word.range.last + 1, referenceType(parent, word.value)))
      return word.range.last + 1
    }

    private fun call(parent: Node, m: MatchResult): Int {
      val open = m.range.last
      val close = matching(masked, open).let { if (it < 0) masked.length - 1 else it }
      val call = parent.add(Call(file, m.range.first, close + 1))
      val name = m.groups[3]!!
      val qualifierText = m.groups[1]?.value
      if (qualifierText != null) {
        val q = m.groups[1]!!
        val qualifier = Reference(file, q.range.first, q.range.last + 1, qualifierType(parent, qualifierText))
        val id = Leaf(file, name.range.first, name.range.last + 1)
        val qualified = call.add(Qualified(file, q.range.first, name.range.last + 1, qualifier, OCPunctuatorElementType(m.groups[2]!!.value), id))
        qualified.add(qualifier)
        qualified.add(id)
      } else {
        call.add(Reference(file, name.range.first, name.range.last + 1, OCVoidType()))
      }
      val args = call.add(Arguments(file, open, close + 1))
      var from = open + 1
      for (part in splitTopLevel(masked.substring(open + 1, close))) {
        val s = skipSpaces(from)
        if (s < from + part.length) {
          val before = args.childNodes.size
          val c = masked[s]
          if (c == '"') args.add(Literal(file, s, literalEnd(s), OCPointerType(OCIntType("char", true, 1))))
          else expression(args, s, from + part.length)
          // An argument is one expression: anything after its first is a part of it this parser does not model.
          while (args.childNodes.size > before + 1) args.childNodes.removeAt(args.childNodes.size - 1)
        }
        from += part.length + 1
      }
      args.closing = args.add(Leaf(file, close, close + 1))
      return close + 1
    }

    private fun splitTopLevel(s: String): List<String> {
      if (s.isBlank()) return emptyList()
      val parts = mutableListOf<String>()
      var depth = 0
      var start = 0
      s.forEachIndexed { i, c ->
        when (c) {
          '(', '{', '[' -> depth++
          ')', '}', ']' -> depth--
          ',' -> if (depth == 0) { parts += s.substring(start, i); start = i + 1 }
        }
      }
      parts += s.substring(start)
      return parts
    }

    private fun skipSpaces(i: Int): Int { var k = i; while (k < masked.length && masked[k].isWhitespace()) k++; return k }

    /** The type of a name in a body: a parameter's or an earlier declarator's of the function, else unknown (void). */
    private fun referenceType(parent: Node, name: String): OCType {
      val function = generateSequence<PsiElement>(parent) { it.parent }.filterIsInstance<Function>().firstOrNull() ?: return OCVoidType()
      function.paramList?.parameterDeclarations?.firstOrNull { it.declarator?.name == name }?.let { return it.resolvedType }
      return allNodes(function).filterIsInstance<Declarator>().lastOrNull { it.text == name && it !== function.nameDeclarator }?.resolvedType
        ?: OCVoidType()
    }

    /** `(*env)` dereferences the pointer `env` is; a plain name has its own type. */
    private fun qualifierType(parent: Node, qualifier: String): OCType {
      val deref = qualifier.startsWith("(")
      val name = qualifier.trim('(', ')', ' ', '*')
      val type = referenceType(parent, name)
      return if (deref && type is OCPointerType) type.refType else type
    }

    private fun allNodes(n: Node): Sequence<Node> = sequenceOf(n) + n.childNodes.asSequence().flatMap { allNodes(it) }

    /** The type written as [written], jni.h's typedefs resolved as jni.h declares them for this file's language. */
    fun typeOf(written: String): OCType {
      val w = written.replace(Regex("""\b(const|volatile|struct|class|enum)\b"""), " ").trim()
      val stars = w.count { it == '*' || it == '&' }
      val base = w.replace("*", " ").replace("&", " ").trim().replace(Regex("\\s+"), " ")
      var type: OCType = baseType(base)
      repeat(stars) { type = OCPointerType(type) }
      return type.also { it.aliasName = written.trim().replace(Regex("\\s+"), " ").replace(Regex("\\s*\\*"), " *").trim() }
    }

    /**
     * A name not listed becomes a struct of that name, with no lookup of the file's typedefs or
     * declarations; `long` is always 8 bytes here, while in C its size follows the target (4 bytes
     * on 32-bit targets and on 64-bit Windows).
     */
    private fun baseType(name: String): OCType = when (name) {
      "void" -> OCVoidType()
      "char", "signed char", "int8_t", "jbyte" -> OCIntType(name, true, 1)
      "unsigned char", "uint8_t", "jboolean", "bool" -> OCIntType(name, false, 1)
      "short", "short int", "int16_t", "jshort" -> OCIntType(name, true, 2)
      "unsigned short", "uint16_t", "jchar" -> OCIntType(name, false, 2)
      "int", "signed", "signed int", "int32_t", "jint", "jsize" -> OCIntType(name, true, 4)
      "unsigned", "unsigned int", "uint32_t" -> OCIntType(name, false, 4)
      "long", "long long", "long int", "int64_t", "jlong" -> OCIntType(name, true, 8)
      "unsigned long", "unsigned long long", "uint64_t", "size_t" -> OCIntType(name, false, 8)
      "float", "jfloat" -> OCRealType(CTypeId.FLOAT)
      "double", "jdouble" -> OCRealType(CTypeId.DOUBLE)
      // jni.h: in C every reference type is `void *` and JNIEnv a pointer to the function table; in C++ each reference
      // type points to its own class (_jobject, _jstring ...) and JNIEnv is the class _JNIEnv.
      in REFERENCE_TYPES -> if (isCpp) OCPointerType(struct("_$name")) else OCPointerType(OCVoidType())
      "JNIEnv" -> if (isCpp) struct("_JNIEnv") else OCPointerType(struct("JNINativeInterface"))
      "JavaVM" -> if (isCpp) struct("_JavaVM") else OCPointerType(struct("JNIInvokeInterface"))
      else -> struct(name.ifEmpty { "int" })
    }

    /**
     * Each struct gets a new typedef symbol placed at offset 0 of the current file rather than at
     * the declaration it names, so it cannot lead to a real declaration as a resolved CIDR symbol
     * does.
     */
    private fun struct(name: String) = OCStructType(OCSymbol(name, OCSymbolKind.TYPEDEF, file.virtualFile, 0), null)
  }

  companion object {
    /** The type [written] names in [file]'s language (jni.h's typedefs as jni.h declares them for it). */
    fun typeOf(written: String, file: com.jetbrains.cidr.lang.psi.OCFile): OCType {
      val vf = file.virtualFile ?: return OCVoidType()
      return Parser(FileNode(vf, file.project, "")).typeOf(written)
    }

    private val EXTENSIONS = setOf("c", "h", "cc", "cpp", "cxx", "hpp", "hh")
    private val SPECIFIERS = setOf("JNIEXPORT", "JNICALL", "extern", "static", "inline", "__attribute__", "virtual")
    private val KEYWORDS = setOf("if", "while", "for", "switch", "return", "sizeof", "else", "do", "case", "goto", "typedef")
    private val TYPE_WORDS = setOf("int", "char", "short", "long", "float", "double", "void", "signed", "unsigned", "const")
    private val REFERENCE_TYPES = setOf(
      "jobject", "jclass", "jstring", "jthrowable", "jarray", "jobjectArray", "jbooleanArray", "jbyteArray", "jcharArray",
      "jshortArray", "jintArray", "jlongArray", "jfloatArray", "jdoubleArray", "jweak")

    /** `<specifiers and return type> name(<parameters>)` followed by a body or `;`. */
    private val FUNCTION = Regex("""([A-Za-z_][\w\s*&]*?[\s*&])([A-Za-z_]\w*)\s*\(([^()]*)\)\s*(\{|;)""")
    private val CALL = Regex("""(?:(\(\s*\*\s*[A-Za-z_]\w*\s*\)|[A-Za-z_]\w*)\s*(->|\.)\s*)?([A-Za-z_]\w*)\s*\(""")
    /** A function-pointer field `<return type> (*name)(<parameters>);`. */
    private val FIELD_FUNCTION = Regex("""([A-Za-z_][\w\s*&]*?[\s*&])\(\s*\*\s*([A-Za-z_]\w*)\s*\)\s*\(([^()]*)\)\s*;""")
    /** An array with a braced initializer, `[static] [const] T name[<size>] = {`. */
    private val TABLE = Regex("""(?:\b(?:static|const)\s+)*([A-Za-z_]\w*)\s+([A-Za-z_]\w*)\s*\[[^\]]*\]\s*=\s*\{""")
    private val DECLARATION = Regex("""([A-Za-z_]\w*(?:\s*\*)*)\s+\**\s*([A-Za-z_]\w*)\s*(?:=\s*)?""")
  }
}
