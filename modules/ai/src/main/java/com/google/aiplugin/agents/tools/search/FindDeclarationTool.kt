/*
 * Declares the find_declaration tool, which walks the files of the project folder line by line and
 * reports each line where a declaring keyword comes before the searched name. The handler cuts the
 * symbol down to its last part and builds a case-insensitive pattern. It then walks the tree
 * inside one read action until the result cap is reached, and answers with JSON or a no-match
 * message.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.Serializable

/**
 * Finds where a symbol is declared in the project: the lines that declare a class, interface, object, function,
 * property or variable of that name (case-insensitive; `Class#member` and qualified names name their last part).
 */
@ToolDescription(
  summary = "Finds the definition site of a symbol (class, method, variable, field, constant) in the project.",
  instructions = "The name may be qualified (fully.qualified.ClassName, ClassName#foo); case does not matter.",
  examples = ["find_declaration(symbol = \"ClassName\")", "find_declaration(symbol = \"ClassName#foo\")"],
)
@ToolResult(description = "A JSON array of the declarations found: path, line and the declaring line's text")
class FindDeclarationTool(private val maxResults: Int = 160) : Tool<FindDeclarationTool.Args> {
  override val name = "find_declaration"
  override val icon = BasicToolIcon.SEARCH

  @Serializable
  data class Args(@ToolArgument("Name of the symbol to search (usually a class, variable or function name)") val symbol: String)

  data class Declaration(val path: String, val line: Int, val text: String)

  override fun getRunningDisplayText(args: Args) = "Finding the declaration of ${args.symbol}"

  override fun getCompletedDisplayText(args: Args) = "Found the declaration of ${args.symbol}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // Only the last part is searched: "a.b.Foo#bar" becomes "bar", and "a.b.Foo" becomes "Foo".
      val name = args.symbol.substringAfterLast('#').substringAfterLast('.')
      if (name.isBlank()) return Response.error("no symbol given", Response.ToolExecutionStatus.ERROR_OCCURRED)
      // The optional dotted part allows a receiver before the name, so for "foo" both "fun
      // Bar.foo(" and "val foo =" match. The name is escaped and bounded by word edges, and case
      // is ignored for the keywords as well.
      val declaration = Regex(
        """\b(class|interface|object|enum|record|struct|fun|val|var|const|def|typealias|void|int|long|boolean|String)\s+(?:[\w<>?,\s]+\.)?${Regex.escape(name)}\b""",
        RegexOption.IGNORE_CASE,
      )
      val root = context.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
        ?: return Response.error("project has no folder", Response.ToolExecutionStatus.ERROR_OCCURRED)
      val found = mutableListOf<Declaration>()
      val exclusion = AiExcludeService.getInstance(context.project)
      fun walk(file: VirtualFile) {
        // Names that start with a dot, and anything named build, are skipped at every depth, files
        // as well as folders.
        if (found.size >= maxResults || file.name.startsWith(".") || file.name == "build") return
        if (file.isDirectory) return file.children.forEach(::walk)
        if (exclusion.isFileExcluded(file)) return
        // Decoded as UTF-8, with line numbers counted from 1. The cap is checked again for each
        // line, so a file with many matches stops at maxResults.
        file.contentsToByteArray().decodeToString().lineSequence().forEachIndexed { index, line ->
          if (found.size < maxResults && declaration.containsMatchIn(line)) found += Declaration(file.path, index + 1, line.trim())
        }
      }
      readAction { walk(root) }
      return Response.success(if (found.isEmpty()) "No matches found" else Gson().toJson(found))
    }
  }
}
