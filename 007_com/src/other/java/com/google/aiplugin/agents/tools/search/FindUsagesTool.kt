/*
 * Resolves a named declaration from a file path and a text snippet, then collects the paths of
 * files that reference it, capped at a fixed count. The handler first runs findTargetDeclaration
 * inside a read action, then streams ReferencesSearch results through processUsage. The search
 * stops once the cap is reached. Any lookup failure is raised as ErrorResponse and returned as an
 * error Response instead of a JSON result.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable

class FindUsagesTool : Tool<FindUsagesTool.Args> {

  companion object {
    /**
     * Upper bound on collected usages; the description text repeats this limit.
     */
    const val MAX_NUM_USAGES = 10
  }

  override val name = "find_usages"
  override val description =
    """
    find_usages() searches the project for references to a given declaration.

    For each reference found, the tool provides the containing file path.
    At most 10 usages are returned.

    Arguments:
      symbol: the target declaration name
      contextSnippet: a small snippet of surrounding text to help identify a specific declaration within a file
      contextFile: the absolute path of the file in which the declaration resides

    Example: find_usages(symbol = "foo", contextSnippet = "fun foo() {", contextFile = "/path/to/src/File.kt")

    General tip: use this tool before editing any declaration names
    or type signatures, as the usages may need to be edited first.
    """.trimIndent()

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = Handler(context, args)

  override fun getDisplayText(args: Args): String = "Finding usages of '${args.symbol}'"

  @Serializable
  data class Args(
    val symbol: String,
    val contextSnippet: String,
    val contextFile: String,
  )

  /**
   * resultsMightBeIncomplete is true whenever the search stopped early.
   */
  data class Result(
    val usages: List<Usage>,
    val resultsMightBeIncomplete: Boolean,
  )

  data class Usage(
    val file: String,
  )

  class Handler(
    val context: ToolContext,
    val args: Args,
  ) : ToolHandler {

    override suspend fun handle(): Response {
      try {
        // Waiting for smart mode and committed documents keeps indexes and PSI in step with the
        // editor text, so offsets computed below match the tree.
        val declaration =
          constrainedReadAction(
            ReadConstraint.inSmartMode(context.project),
            ReadConstraint.withDocumentsCommitted(context.project),
          ) {
            findTargetDeclaration()
          }
        val usages = mutableListOf<Usage>()
        // forEach returns false if the processor ever returned false, so allUsagesIterated is
        // false after an early stop.
        val allUsagesIterated = ReferencesSearch.search(declaration).forEach { reference ->
          synchronized(usages) {
            if (usages.size >= MAX_NUM_USAGES) {
              return@forEach false
            }
            ThreadingAssertions.assertReadAccess()
            usages.add(processUsage(reference))
            // Returning false right after the tenth add stops the search, so exactly ten usages also
            // reports incomplete results.
            usages.size < MAX_NUM_USAGES
          }
        }
        return Response(Gson().toJson(Result(usages, resultsMightBeIncomplete = !allUsagesIterated)))
      } catch (e: ErrorResponse) {
        return Response(error = e.reason)
      }
    }

    /** Locates the symbol inside the context snippet and returns the declaration it names or refers to. */
    @RequiresReadLock
    fun findTargetDeclaration(): PsiElement {
      val vFile = LocalFileSystem.getInstance().findFileByPath(args.contextFile)
                  ?: throw ErrorResponse("context file not found")
      // Checks run in order: excluded files are rejected before project scope or PSI are
      // consulted.
      if (AiExcludeService.getInstance(context.project).isFileExcluded(vFile)) {
        throw ErrorResponse("context file blocked by aiexclude")
      }
      if (!GlobalSearchScope.allScope(context.project).contains(vFile)) {
        throw ErrorResponse("context file is outside the project")
      }
      val psiFile = vFile.findPsiFile(context.project) ?: throw ErrorResponse("context file AST not found")
      val text = psiFile.fileDocument.charsSequence
      // Only the first occurrence of the snippet in the file is used.
      val contextPos = text.indexOf(args.contextSnippet)
      if (contextPos < 0) {
        throw ErrorResponse("context snippet not found in file")
      }
      val symbolPos = args.contextSnippet.indexOf(args.symbol)
      if (symbolPos < 0) {
        throw ErrorResponse("declaration identifier not found in context snippet")
      }
      // For example, the snippet "fun foo() {" found at offset 100 with symbol "foo" at offset 4
      // gives targetPos 104.
      val targetPos = contextPos + symbolPos
      val targetElement = psiFile.findElementAt(targetPos)

      // If the leaf is the name identifier of its enclosing named element, that element is the
      // declaration. Otherwise the reference at that offset is resolved.
      return PsiTreeUtil.getParentOfType(targetElement, PsiNameIdentifierOwner::class.java)?.takeIf {
        it.nameIdentifier == targetElement
      }
             ?: psiFile.findReferenceAt(targetPos)?.resolve()
             ?: throw ErrorResponse("failed to identify the target declaration")
    }

    @RequiresReadLock
    fun processUsage(reference: PsiReference): Usage {
      // A reference without a containing file still counts toward the cap.
      val file = reference.element.containingFile ?: return Usage("<unknown_file_path>")
      return Usage(file.viewProvider.virtualFile.path)
    }

    /**
     * Thrown to carry a message back to handle, which turns it into an error Response.
     */
    class ErrorResponse(val reason: String) : Throwable()
  }
}
