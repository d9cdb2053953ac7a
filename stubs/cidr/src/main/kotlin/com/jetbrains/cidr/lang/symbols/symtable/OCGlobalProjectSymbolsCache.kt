// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache: the project's C/C++
// symbols by name. This host reads them from the files' text (comments left out): functions declared or defined at
// file level (also inside `extern "C" { }`), function-pointer fields (`ret (*Name)(...)`) and typedef names.
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol

object OCGlobalProjectSymbolsCache {
  private val CALL = Regex("\\b([A-Za-z_]\\w*)\\s*\\(")
  private val FIELD = Regex("\\(\\s*\\*\\s*([A-Za-z_]\\w*)\\s*\\)\\s*\\(")
  private val TYPEDEF = Regex("\\btypedef\\b[^;{}]*?\\b([A-Za-z_]\\w*)\\s*;")
  private val EXTERN_C = Regex("extern\\s*\"C\\+*\"\\s*$")
  private val KEYWORDS = setOf("if", "for", "while", "switch", "return", "sizeof", "defined", "__attribute__", "alignof", "typeof")

  /** Hands each project symbol named [name] to [processor] until it answers false; false when it was stopped. */
  @JvmStatic
  fun processByQualifiedName(project: Project, processor: Processor<OCSymbol>, name: String): Boolean {
    val graph = OCImportGraph.getInstance(project)
    val files = graph.projectFiles().let { own -> own + own.flatMap { graph.getAllIncludedFiles(it) } }.distinct()
    for (file in files) {
      for (symbol in symbolsOf(file)) {
        if (symbol.name == name && !processor.process(symbol)) return false
      }
    }
    return true
  }

  /** The symbols declared in [file]. */
  internal fun symbolsOf(file: VirtualFile): List<OCSymbol> {
    val text = withoutComments(runCatching { file.contentsToByteArray().decodeToString() }.getOrDefault(""))
    val depth = IntArray(text.length + 1)
    val open = ArrayDeque<Boolean>()
    var level = 0
    for (i in text.indices) {
      depth[i] = level
      when (text[i]) {
        '{' -> {
          val counts = !EXTERN_C.containsMatchIn(text.substring(maxOf(0, i - 40), i))
          open.addLast(counts)
          if (counts) level++
        }
        '}' -> if (open.removeLastOrNull() == true) level--
      }
    }
    val symbols = mutableListOf<OCSymbol>()
    TYPEDEF.findAll(text).forEach { symbols += OCSymbol(it.groupValues[1], OCSymbolKind.TYPEDEF, file, it.groups[1]!!.range.first) }
    FIELD.findAll(text).forEach { symbols += OCSymbol(it.groupValues[1], OCSymbolKind.STRUCT_FIELD, file, it.groups[1]!!.range.first) }
    for (match in CALL.findAll(text)) {
      val start = match.groups[1]!!.range.first
      val name = match.groupValues[1]
      if (depth[start] != 0 || name in KEYWORDS) continue
      var parens = 0
      var end = match.range.last
      while (end < text.length) {
        if (text[end] == '(') parens++ else if (text[end] == ')' && --parens == 0) break
        end++
      }
      val next = text.substring(minOf(end + 1, text.length)).trimStart().firstOrNull()
      val kind = when (next) {
        '{' -> OCSymbolKind.FUNCTION_DECLARATION
        ';' -> OCSymbolKind.FUNCTION_PREDECLARATION
        else -> continue
      }
      symbols += OCFunctionSymbol(name, kind, file, start)
    }
    return symbols
  }

  /** [text] with its comments blanked out (offsets kept). */
  private fun withoutComments(text: String): String =
    Regex("//[^\\n]*|/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL).replace(text) { " ".repeat(it.value.length) }
}
