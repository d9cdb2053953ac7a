/*
 * Resolves a symbol named in the tool arguments to its declarations, inside an IDE read action
 * that waits for smart mode and committed documents, and reports them to the agent. run stores the
 * arguments in the step payload and then runs doResolveSymbol. That method asks
 * DeclarationResolver for matches, expands each match to its declarations and turns each
 * declaration into one result with its file, line, qualified name, truncated text and type. The
 * sorted results go two ways: into the step payload, with AI-excluded files dropped, and into the
 * text response, which is capped by a character budget and maxResultsInResponse. When the response
 * is cut, the full list is written to a JSONL file in session storage.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Finds the definition of a symbol.
 *
 * Matches are resolved to their declarations, and those declarations are what gets reported.
 */
internal class FindDeclarationToolHandler(
  private val context: ToolContext,
  private val args: FindDeclarationArgs,
  private val fileSystem: VirtualFileSystem,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload starts out holding only the arguments. doResolveSymbol later casts it back to
    // FindDeclarationPayload and fills in searchResults, so this type must match that cast.
    step.updatePayload(FindDeclarationPayload(args))
    constrainedReadAction(
      ReadConstraint.inSmartMode(context.project),
      ReadConstraint.withDocumentsCommitted(context.project),
    ) {
      step.response = doResolveSymbol(step)
    }
  }

  @RequiresReadLock
  private fun doResolveSymbol(step: MutableToolCallStep): Response {
    // The check runs inside the read action, because the project can be closed between scheduling
    // the action and running it.
    if (context.project.isDisposed) {
      return Response.error("project is closed", ToolExecutionStatus.ERROR_OCCURRED)
    }
    val searchResults =
      try {
        DeclarationResolver.resolve(
          project = context.project,
          symbol = args.symbol,
          contextSnippet = args.contextSnippet,
          contextFile = args.contextFile,
          fileSystem = fileSystem,
          permissionChecker = context.permissionChecker,
          failForOutsideProject = true,
          include = args.include,
          exclude = args.exclude,
          maxResults = maxResults,
        )
      } catch (ex: SymbolResolutionException) {
        // A resolution failure flagged isAiExclude gets the dedicated blocked status; every other
        // failure gets the generic error status.
        return Response.error(
          ex.reason,
          if (ex.isAiExclude) ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
          else ToolExecutionStatus.ERROR_OCCURRED,
        )
      }
    if (searchResults.isEmpty()) {
      return Response.success("No matches found")
    }

    // When resolveDeclarations returns null, the matched element itself is reported. distinct
    // collapses a declaration that several matches resolve to.
    val targets =
      searchResults
        .flatMap { r: SymbolSearchResult ->
          r.element.let { SearchTargetResolver.resolveDeclarations(it) } ?: listOf(r.element)
        }
        .distinct()
    val aiExcludeService = AiExcludeService.getInstance(context.project)

    // The list is sorted by path, then line, then type. compareBy orders a null line before any
    // number.
    val results =
      targets
        .map { target ->
          toResult(target, context, aiExcludeService).let {
            val navigationElement = target.navigationElement
            // The navigation element's file is preferred, as in toResult. The resulting repoPath
            // becomes contentRootPath, which later groups the output.
            val containingFile =
              navigationElement?.containingFile?.virtualFile ?: target.containingFile?.virtualFile
            val repoPath = containingFile?.let { getRepositoryPath(context.project, it) }

            // toResult always builds exactly one ResultInPath, so each single() call here cannot
            // fail.
            FindDeclarationTool.InternalResult(
              path = it.path,
              line = it.results.single().line,
              fullyQualifiedName = it.results.single().fullyQualifiedName,
              text = it.results.single().text,
              type = it.results.single().type,
              contentRootPath = repoPath,
            )
          }
        }
        .sortedWith(compareBy({ it.path }, { it.line }, { it.type }))

    // Results whose path does not resolve to a file, such as the "<unknown>" placeholder, are
    // dropped here, and so are blocked files. A null line becomes -1. The source line is searched
    // by simple name: "a.B.c" searches for "c".
    step.updatePayload {
      (it as FindDeclarationPayload).apply {
        this.searchResults =
          results.mapNotNull {
            val targetFile = findVirtualFile(it.path) ?: return@mapNotNull null
            val exclusionStatus = aiExcludeService.getExclusionStatus(targetFile)

            // block access to files that are excluded for AI
            if (isBlocked(exclusionStatus, context.permissionChecker)) {
              return@mapNotNull null
            }

            SearchResult(
              path = it.path,
              projectRelativeFilePath = projectRelativePath(targetFile, context.project),
              line = it.line ?: -1,
              sourceLine = findLineWithSymbol(it.text, args.symbol.substringAfterLast('.')),
            )
          }
      }
    }

    // The results are trimmed first by a character budget on each result's text length, then by
    // count.
    val resultsFittingInResponse =
      results.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)
    // The output is grouped by content root and then by file path, and it keeps the sorted order
    // inside each group.
    val output =
      resultsFittingInResponse
        .groupBy { it.contentRootPath }
        .mapValues { (_, results) ->
          results
            .groupBy { it.path }
            .map {
              FindDeclarationToolResult(
                it.key,
                it.value.map {
                  FindDeclarationToolResult.ResultInPath(
                    it.line,
                    it.fullyQualifiedName,
                    it.text,
                    it.type,
                  )
                },
              )
            }
        }
    // The file holds all results, not only the omitted ones, and it is written only when something
    // was cut.
    val jsonlFilePath =
      if (results.size > resultsFittingInResponse.size) {
        writeJsonl(
          sessionStorage = context.sessionStorage,
          toolName = "find_declaration",
          items = results,
          serializer = FindDeclarationTool.InternalResult.serializer(),
        )
      } else null
    return Response.success(
      formatSearchResults(
        targetProject = context.project,
        results = output,
        maxResultsInResponse = maxResultsInResponse,
        totalMatchCount = results.size,
        jsonlFilePath = jsonlFilePath,
      )
    )
  }

  /** Finds the first line in `text` that contains `symbolName` and returns it trimmed. */
  private fun findLineWithSymbol(text: String, symbolName: String): String {
    // The match is a plain substring search, so "bar" also matches inside "foobar". If the name is
    // absent, the first line of the text is returned.
    val index = text.indexOf(symbolName)
    if (index == -1) return text.substringBefore('\n').trim()
    // For example, in "fun f() {\n  bar()\n}" the symbol "bar" is at index 12. The previous
    // newline is at 9, so the line starts at 10; the next newline is at 17. The result is "bar()".
    val lineStart = text.lastIndexOf('\n', startIndex = index).let { if (it == -1) 0 else it + 1 }
    val lineEnd = text.indexOf('\n', startIndex = index).let { if (it == -1) text.length else it }
    return text.substring(lineStart, lineEnd).trim()
  }

  private fun truncateText(text: String): String {
    // Truncate to first nLines lines if text exceeds that many lines
    val nLines = 30
    var lastIndex = 0
    var truncated = text
    // Each pass advances past one newline. Text with fewer than 30 newlines is returned unchanged.
    repeat(nLines) {
      val newLineIndex = truncated.indexOf('\n', startIndex = lastIndex)
      if (newLineIndex == -1) {
        // Text has fewer than nLines lines
        return truncated
      }
      lastIndex = newLineIndex + 1
    }

    // A 40-line text keeps its first 30 lines plus the marker. A text whose 30th newline is its
    // last character stays untouched.
    if (lastIndex < truncated.length) {
      truncated = text.substring(startIndex = 0, endIndex = lastIndex) + "...truncated..."
    }
    return truncated
  }

  /**
   * Converts a declaration [PsiElement] to a [FindDeclarationToolResult].
   *
   * Uses the *navigation element* of [declaration] when available for the file, line, text and
   * type of the result.
   */
  private fun toResult(
    declaration: PsiElement,
    context: ToolContext,
    aiExcludeService: AiExcludeService? = null,
  ): FindDeclarationToolResult {
    // File, line, text and type come from decl, but the qualified name further down is taken from
    // the original declaration.
    val decl = declaration.navigationElement ?: declaration
    val declarationFile = decl.containingFile?.let { it.viewProvider.virtualFile }

    val line: Int?
    val text: String
    if (declarationFile == null) {
      line = null
      text = "<unknown>"
    } else {
      // "== true" treats a missing service or status as not blocked. A blocked file still reports
      // its path and qualified name, but its line and text are hidden.
      val isAiExclude =
        aiExcludeService?.getExclusionStatus(declarationFile)?.let {
          isBlocked(it, context.permissionChecker)
        } == true
      if (isAiExclude) {
        line = null
        text = "<blocked_by_aiexclude>"
      } else {
        line = decl.lineNumber()
        text = decl.text?.let { truncateText(it) } ?: "<unknown>"
      }
    }
    val fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(declaration) ?: "<unknown>"

    return FindDeclarationToolResult(
      path = declarationFile?.path ?: "<unknown>",
      results =
        listOf(
          FindDeclarationToolResult.ResultInPath(
            line = line,
            fullyQualifiedName = fullyQualifiedName,
            text = text,
            type = decl.guessType(),
          )
        ),
    )
  }
}
