/*
 * Resolves one symbol reference, located by a snippet of text inside a given file, to its
 * declaration. The tool creates a Handler per call, and the handler does the whole lookup inside a
 * single read action. It finds the file, rejects excluded or out-of-project files, locates the
 * snippet and then the symbol within it, resolves the reference at that offset, and returns the
 * declaration's file path, qualified name and text as JSON. Each failed step returns an error
 * Response rather than throwing.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable

/**
 * Context-aware tool to resolve a specific symbol reference.
 *
 * This tool doesn't perform any symbol search. Instead, it uses a
 * specific context to resolve a symbol.
 */
internal class ResolveSymbolTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<ResolveSymbolTool.Args> {
  override val name = "resolve_symbol"
  override val description =
    """
    resolve_symbol() resolves a specific symbol reference to its declaration.

    If the declaration is found, the tool returns the absolute path of the containing file
    as well as the full text of the declaration (including Javadoc).

    Arguments:
      symbol: the name of the symbol to search (usually a variable or function name)
      contextSnippet: a small snippet of surrounding text to help identify a specific symbol within a file
      contextFile: the absolute path of the file in which the symbol reference resides

    Example: resolve_symbol(symbol = "foo", contextSnippet = "val result = foo()", contextFile = "/path/to/src/File.kt")
    """.trimIndent()

  @Serializable
  data class Args(val symbol: String, val contextSnippet: String, val contextFile: String)

  override fun getDisplayText(args: Args) = "Finding declaration of '${args.symbol}'"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return Handler(context, fileSystem, args)
  }

  /**
   * Serialized by Gson into the response text, with "<unknown>" filling any field that cannot be
   * determined.
   */
  data class Result(val containingFile: String, val fullyQualifiedName: String, val text: String)

  class Handler(val context: ToolContext, private val fileSystem: VirtualFileSystem, val args: Args) : ToolHandler {

    override suspend fun handle(): Response? {
      // The read action waits for indexing to finish and for document changes to be committed,
      // since reference resolution depends on both.
      return constrainedReadAction(ReadConstraint.inSmartMode(context.project), ReadConstraint.withDocumentsCommitted(context.project)) { doResolveSymbol() }
    }

    @RequiresReadLock
    private fun doResolveSymbol(): Response {
      // Checked inside the read action because the project can be disposed while the action waits
      // for its constraints.
      if (context.project.isDisposed) {
        return Response(errorText = "project is closed")
      }

      val vFile = fileSystem.findFileByPath(args.contextFile) ?: return Response(errorText = "context file not found")
      
      val aiExcludeService = AiExcludeService.getInstance(context.project)
      if (aiExcludeService.isFileExcluded(vFile)) {
        return Response(errorText = "context file blocked by aiexclude")
      }

      // The all-scope covers project content and its libraries, so library files also pass this
      // check.
      if (!GlobalSearchScope.allScope(context.project).contains(vFile)) {
        return Response(errorText = "context file is outside the project")
      }

      val psiFile = vFile.findPsiFile(context.project) ?: return Response(errorText = "context file AST not found")
      val text = psiFile.fileDocument.charsSequence
      // Only the first occurrence counts, so a snippet that repeats in the file always picks its
      // earliest match.
      val offset = text.indexOf(args.contextSnippet)
      if (offset < 0) {
        return Response(errorText = "context snippet not found in file")
      }

      // Only the symbol's first occurrence in the snippet is used. With symbol "foo", snippet "val
      // result = foo()" found at file offset 100, offsetInSnippet is 13 and symbolOffset is 113.
      val offsetInSnippet = args.contextSnippet.indexOf(args.symbol)
      if (offsetInSnippet < 0) {
        return Response(errorText = "symbol not found in context snippet")
      }

      val symbolOffset = offset + offsetInSnippet
      val ref = psiFile.findReferenceAt(symbolOffset) ?: return Response(errorText = "symbol resolution failed")

      val rawDeclaration = ref.resolve() ?: return Response(errorText = "symbol resolution failed")
      // The navigation element can point from compiled code to its source, so the file and text
      // come from it, while the qualified name below uses the raw element.
      val declaration = rawDeclaration.navigationElement ?: rawDeclaration // Prefer the navigationElement.
      val declarationFile = declaration.containingFile?.viewProvider?.virtualFile
      // An excluded declaration file keeps its path and name in the result; only its text is
      // replaced.
      val declarationText = when {
        declarationFile == null -> "<unknown>"
        aiExcludeService.isFileExcluded(declarationFile) -> "<blocked_by_aiexclude>"
        else -> declaration.text ?: "<unknown>"
      }

      val fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(rawDeclaration) ?: "<unknown>"
      return Response(
        responseText =
          Gson().toJson(
            Result(containingFile = declarationFile?.path ?: "<unknown>", fullyQualifiedName = fullyQualifiedName, text = declarationText)
          )
      )
    }
  }
}
