/*
 * Finds the project references to one declaration and reports the files that contain them. The
 * caller gives a name, a snippet of text and a file path. Under a read action, the handler turns
 * these into a text offset and then into a PSI declaration. It then runs a reference search that
 * collects the path of each usage's file, stops at MAX_NUM_USAGES, and returns the list as JSON.
 * Lookup failures are thrown as ErrorResponse and become error responses in handle.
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
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable

/** The tool for searching the project for usages of the given declaration. */
@ToolDescription(
    summary = "Searches the project for references to a given declaration",
    instructions = "General tip: use this tool before editing any declaration names or type signatures, as the usages may need to be edited first.",
    examples = ["find_usages(symbol = \"foo\", contextSnippet = \"fun foo() {\", contextFile = \"/path/to/src/File.kt\")"],
)
/**
 * The limit is interpolated from MAX_NUM_USAGES, so the description always states the same cap the
 * handler enforces.
 */
@ToolResult(
    description =
        "For each reference found, the tool provides the containing file path. " +
            "At most ${FindUsagesTool.MAX_NUM_USAGES} usages are returned.",
)
class FindUsagesTool : Tool<FindUsagesTool.Args> {
    override val name = "find_usages"
    override val icon = BasicToolIcon.SEARCH

    override fun getRunningDisplayText(args: Args) = "Finding usages of '${args.symbol}'"

    override fun getCompletedDisplayText(args: Args) = "Found usages of '${args.symbol}'"

    override fun createHandler(context: ToolContext, args: Args): ToolHandler = Handler(context, args)

    /**
     * Arguments used for identifying the target declaration.
     *
     * Usage example:
     * {
     *   "symbol": "foo",
     *   "contextSnippet": "fun foo() {",
     *   "contextFile": "/path/to/src/File.kt"
     * }
     */
    @Serializable
    data class Args(
        @ToolArgument(description = "The target declaration name") val symbol: String,
        @ToolArgument(
            description =
                "A small snippet of surrounding text to help identify a specific declaration within a file"
        )
        val contextSnippet: String,
        @ToolArgument(description = "The absolute path of the file in which the declaration resides")
        val contextFile: String,
    )

    /**
     * Representation of a single usage.
     *
     * Usage example:
     * {
     *   "file": "/path/to/usage/UsageFile.kt"
     * }
     */
    data class Usage(val file: String)

    /**
     * Data structure for serializing the result of FindUsagesTool.
     *
     * Usage example:
     * {
     *   "usages": [
     *     {
     *       "file": "/path/to/usage/UsageFile.kt"
     *     }
     *   ],
     *   "resultsMightBeIncomplete": true
     * }
     */
    data class Result(val usages: List<Usage>, val resultsMightBeIncomplete: Boolean)

    class Handler(val context: ToolContext, val args: Args) : ToolHandler {

        override suspend fun handle(): Response {
            val declaration =
                try {
                    // The read action waits for smart mode (indexes ready) and committed
                    // documents, so the PSI matches the document text that offsets are computed
                    // from.
                    constrainedReadAction(
                        ReadConstraint.inSmartMode(context.project),
                        ReadConstraint.withDocumentsCommitted(context.project),
                    ) {
                        findTargetDeclaration()
                    }
                } catch (e: ErrorResponse) {
                    return Response.error(e.reason, Response.ToolExecutionStatus.ERROR_OCCURRED)
                }

            // The search processor checks the size and appends under the list's monitor, so the
            // test and the add stay paired even if the processor is invoked concurrently.
            val usages = mutableListOf<Usage>()
            try {
                // forEach returns true only if the processor never returned false. Stopping at the
                // cap yields false, which is reported as resultsMightBeIncomplete.
                val allProcessed =
                    ReferencesSearch.search(declaration).forEach { ref ->
                        synchronized(usages) {
                            // This rejects any call that arrives after the cap is already reached,
                            // so the list never grows past MAX_NUM_USAGES.
                            if (usages.size >= MAX_NUM_USAGES) {
                                return@forEach false
                            }

                            // The search processor is expected to run with read access.
                            ThreadingAssertions.assertReadAccess()
                            usages.add(processUsage(ref))
                            // When the tenth usage is added, size is 10, so this returns false and
                            // the search stops. The flag is then true even if exactly ten
                            // references exist.
                            usages.size < MAX_NUM_USAGES
                        }
                    }

                return Response.success(Gson().toJson(Result(usages, !allProcessed)))
            } catch (e: ErrorResponse) {
                return Response.error(e.reason, Response.ToolExecutionStatus.ERROR_OCCURRED)
            }
        }

        @RequiresReadLock
        fun findTargetDeclaration(): PsiElement {
            // A path with no file in the local file system fails here, before any exclusion or
            // scope check.
            val file =
                LocalFileSystem.getInstance().findFileByPath(args.contextFile)
                    ?: throw ErrorResponse("context file not found")

            // Excluded files are rejected before their text is read for the snippet.
            if (AiExcludeService.getInstance(context.project).isFileExcluded(file)) {
                throw ErrorResponse("context file blocked by aiexclude")
            }

            // The all scope also covers library files, so a file outside it falls through to the
            // final throw.
            if (GlobalSearchScope.allScope(context.project).contains(file)) {
                val psiFile =
                    VirtualFileUtil.findPsiFile(file, context.project)
                        ?: throw ErrorResponse("context file AST not found")
                val text = psiFile.fileDocument.charsSequence
                // Only the first occurrence of the snippet counts, so a snippet repeated in the
                // file always targets its earliest copy.
                val snippetOffset =
                    text.indexOf(args.contextSnippet).also {
                        if (it < 0) {
                            throw ErrorResponse("context snippet not found in file")
                        }
                    }
                // The symbol is located within the snippet, again at its first occurrence. For
                // example, symbol "foo" in "fun foo() {" gives 4, so a snippet at offset 120
                // targets offset 124.
                val offsetInSnippet =
                    args.contextSnippet.indexOf(args.symbol).also {
                        if (it < 0) {
                            throw ErrorResponse("declaration identifier not found in context snippet")
                        }
                    }

                val targetOffset = snippetOffset + offsetInSnippet
                // This is the leaf token at the offset, or null. With null, the parent search
                // below yields nothing.
                val element = psiFile.findElementAt(targetOffset)

                // Try finding a PSI declaration at a known AST position; if fails, try to resolve
                // a reference from the AST.
                PsiTreeUtil.getParentOfType(
                        element,
                        PsiNameIdentifierOwner::class.java,
                    )
                    ?.let { decl ->
                        if (decl.nameIdentifier == element) {
                            // The declaration is accepted only when the leaf is its own name
                            // identifier. Otherwise a token inside a body would wrongly select the
                            // enclosing declaration.
                            return decl
                        }
                    }
                // As a fallback, an offset on a usage site, such as a call, is resolved to the
                // declaration it refers to.
                psiFile.findReferenceAt(targetOffset)?.resolve()?.let {
                    return it
                }

                throw ErrorResponse("failed to identify the target declaration")
            }
            throw ErrorResponse("context file is outside the project")
        }

        @RequiresReadLock
        fun processUsage(usage: PsiReference): Usage {
            // A reference whose element has no containing file is still counted, with a
            // placeholder path.
            val usageDir = usage.element.containingFile ?: return Usage("<unknown_file_path>")
            val path = usageDir.viewProvider.virtualFile.path
            return Usage(path)
        }

        // A Throwable carrying a message lets the lookup methods abort from any depth; handle
        // converts it into an error response.
        class ErrorResponse(val reason: String) : Throwable()
    }

    companion object {
        const val MAX_NUM_USAGES = 10
    }
}
