/*
 * Resolves a symbol reference named by an agent to its declaration through IntelliJ PSI, and
 * returns the declaration's file path, qualified name and source text as JSON. ResolveSymbolTool
 * holds the display strings and a file system, and createHandler builds a fresh Handler for each
 * call. The Handler's handle runs doResolveSymbol inside a read action that waits for smart mode
 * and committed documents. The lookup finds the snippet in the context file and adds the symbol's
 * position within that snippet to get an offset. It resolves the reference at that offset and
 * checks aiexclude on both the context file and the declaration's file.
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
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable

/** A [Tool] implementation that resolves a reference to a symbol definition. */
@ToolDescription(
  summary = "Resolves a specific symbol reference to its declaration",
  examples =
    [
      "resolve_symbol(symbol = \"foo\", contextSnippet = \"val result = foo()\", contextFile = \"/path/to/src/File.kt\")"
    ],
)
@ToolResult(
  description =
    "If the declaration is found, the tool returns the absolute path of the containing file as well as the full text of the declaration (including Javadoc)."
)

/**
 * Paths are looked up through the VirtualFileSystem passed here, which is the local file system by
 * default.
 */
class ResolveSymbolTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ResolveSymbolTool.Args> {
  /**
   * The symbol must occur inside contextSnippet, and the snippet inside the context file's text,
   * or the handler returns an error instead of a result.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "Name of the symbol to search (usually a variable or function name)")
    val symbol: String,
    @ToolArgument(
      description = "A small snippet of surrounding text to help identify a specific symbol within a file"
    )
    val contextSnippet: String,
    @ToolArgument(description = "Absolute path of the file in which the symbol reference resides")
    val contextFile: String,
  )

  /**
   * Gson serializes this into the success payload, and any value that cannot be determined is
   * filled with "<unknown>".
   */
  data class Result(val containingFile: String, val fullyQualifiedName: String, val text: String)

  override val name: String = "resolve_symbol"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: Args): String =
    "Finding declaration of '${args.symbol}'"

  override fun getCompletedDisplayText(args: Args): String =
    "Found declaration of '${args.symbol}'"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    Handler(context, fileSystem, args)

  /**
   * A [ToolHandler] that does the work of resolving the entity.
   */
  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
  ) : ToolHandler {
    /**
     * Uses PSI to resolve the entity.
     */
    override suspend fun handle(): Response {
      // Waiting for smart mode means index-based resolution is available, and committed documents
      // mean the PSI tree matches the document text searched below.
      return constrainedReadAction(
          ReadConstraint.inSmartMode(context.project),
          ReadConstraint.withDocumentsCommitted(context.project),
        ) {
          doResolveSymbol()
        }
    }

    @RequiresReadLock
    private fun doResolveSymbol(): Response {
      // Bail out if the project has been closed
      if (context.project.isDisposed) {
        // Failures are returned as error Responses rather than thrown, so the caller always gets a
        // Response.
        return Response.error("project is closed", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      // Find the context file by path
      val vFile =
        fileSystem.findFileByPath(args.contextFile)
          ?: return Response.error("context file not found", Response.ToolExecutionStatus.ERROR_OCCURRED)

      // Service for checking files against aiexclude
      val aiExcludeService = AiExcludeService.getInstance(context.project)

      // The exclusion check comes before any PSI is built, so an excluded file's contents never
      // reach the result.
      if (aiExcludeService.isFileExcluded(vFile)) {
        return Response.error(
          "context file blocked by aiexclude",
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      }
      // allScope covers project content and libraries, so any file outside both is rejected.
      if (!GlobalSearchScope.allScope(context.project).contains(vFile)) {
        return Response.error("context file is outside the project", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      val psiFile =
        vFile.findPsiFile(context.project)
          ?: return Response.error("context file AST not found", Response.ToolExecutionStatus.ERROR_OCCURRED)
      val document: Document = psiFile.fileDocument

      // Use the context snippet to extract an offset within the file
      // We will use this offset to locate a reference near the snippet.
      val snippetOffset = document.charsSequence.indexOf(args.contextSnippet)
      if (snippetOffset < 0)
        return Response.error("context snippet not found in file", Response.ToolExecutionStatus.ERROR_OCCURRED)
      // This is also the first occurrence, which can land on a longer word: symbol "res" in "val
      // result = res()" matches at 4, inside "result".
      val offsetInSnippet = args.contextSnippet.indexOf(args.symbol)
      if (offsetInSnippet < 0)
        return Response.error("symbol not found in context snippet", Response.ToolExecutionStatus.ERROR_OCCURRED)
      // For example, a snippet found at file offset 2 with the symbol at snippet offset 13 gives
      // offset 15.
      val symbolOffset = snippetOffset + offsetInSnippet

      // Extract any references at the specified offset
      val reference = psiFile.findReferenceAt(symbolOffset)

      // Resolve the reference
      val declaration =
        reference?.resolve()
          ?: return Response.error("symbol resolution failed", Response.ToolExecutionStatus.ERROR_OCCURRED)

      // Prefer the navigation element of the resolved declaration
      val navigableDeclaration: PsiElement = declaration.navigationElement ?: declaration

      // This is null when the element has no backing file, which yields "<unknown>" for both path
      // and text.
      val declarationFile = navigableDeclaration.containingFile?.viewProvider?.virtualFile

      val text =
        when {
          declarationFile == null -> {
            "<unknown>"
          }
          // Only the text is withheld for an excluded declaration file, while its path and
          // qualified name are still returned.
          aiExcludeService.isFileExcluded(declarationFile) -> {
            "<blocked_by_aiexclude>"
          }
          else -> {
            (navigableDeclaration.text ?: "<unknown>")
          }
        }
      // The qualified name comes from the resolved declaration itself, not from its navigation
      // element.
      val fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(declaration) ?: "<unknown>"
      return Response.success(
        Gson()
          .toJson(Result(declarationFile?.path ?: "<unknown>", fullyQualifiedName, text))
      )
    }
  }
}
