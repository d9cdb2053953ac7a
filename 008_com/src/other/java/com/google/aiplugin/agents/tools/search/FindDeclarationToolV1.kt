/*
 * Implements an agent tool that resolves a symbol name, optionally narrowed by a context file and
 * snippet, to its declaration sites, and reports them both to the results panel and to the model.
 * The tool class holds only display text and limits, and createHandler builds a Handler for each
 * call. The Handler runs the resolution in a read action that waits for smart mode and committed
 * documents. Resolver matches are expanded to declarations, turned into InternalResult records,
 * filtered against AI-exclude rules for the clickable list, and grouped by content root and file
 * for the text response. When the response has to be cut short, all results are written to a JSONL
 * file in session storage.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary =
    "Finds the exact definition site of a symbol (class, method, variable, field, constant," +
      " or Android resource/color) across the project and its dependencies (if source is" +
      " available) using semantic resolution.",
  instructions =
    "This tool is a \"smart jump-to-definition\" that is superior to text-based searches" +
      " because it resolves references to their true source, even across languages. For" +
      " example, it can jump from a Kotlin usage of an Android resource (e.g.," +
      " `R.string.title` or `R.color.primary`) directly to the corresponding tag in a" +
      " resource XML file (e.g., `strings.xml` or `colors.xml`). It can also find" +
      " declarations in 3rd-party libraries if their source is available in the project's" +
      " dependencies. The name of the symbol can be flexible: partial match (someMethod vs." +
      " someMethodName) or case-insensitive (thisisnotcamel vs. ThisIsCamel).\n" +
      "If this tool does not find a match, DO NOT fall back to shell `grep`. Instead, use the" +
      " built-in `grep` tool to search for the string literally. Fallback to shell commands is" +
      " strictly prohibited.\n\n" +
      "If you supply the name of a file where the symbol was referenced, and optionally the" +
      " code snippet around the reference, this tool will find the exact declaration;" +
      " otherwise it will return many matches by name.",
  examples =
    [
      "find_declaration(symbol = \"ClassName\")",
      "find_declaration(symbol = \"ClassName#foo\")",
      "find_declaration(symbol = \"noncamelcase#bar\")",
      "find_declaration(symbol = \"fully.qualified.ClassName\")",
      "find_declaration(" +
        "symbol = \"foo\"," +
        " contextSnippet = \"val result = foo()\"," +
        " contextFile = \"/path/to/src/File.kt\")",
      "find_declaration(symbol = \"ClassName\", include = \"**/src/**\")",
      "find_declaration(symbol = \"ClassName\", exclude = \"**/{test,resources}/**\")",
    ],
)
@ToolResult(
  description =
    "Returns a string with search results grouped by semantic root (Project source, Gradle," +
      " Android SDK) and deduplicated common paths. If the total number of results" +
      " exceeds a maximum, it provides the first set of results and a link to a full" +
      " JSONL file.",
)
/**
 * maxResults is passed to DeclarationResolver as its cap, while maxResultsInResponse limits how
 * many entries reach the text response. fileSystem is passed through to the resolver unchanged.
 */
class FindDeclarationToolV1(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<FindDeclarationToolV1.Args> {
  override val name = "find_declaration"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: Args): @Nls String {
    return AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.findDeclaration.running", args.symbol)
  }

  override fun getCompletedDisplayText(args: Args): @Nls String {
    return AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.findDeclaration.completed", args.symbol)
  }

  // A new Handler is built for every invocation, so its result flow never carries results over
  // from an earlier call.
  override fun createHandler(context: ToolContext, args: Args): SearchResultsToolHandler {
    return Handler(context, fileSystem, args, maxResults, maxResultsInResponse)
  }

  @Serializable
  data class Args(
    @ToolArgument(description = "Name of the symbol to search (usually a variable or function name)")
    val symbol: String,
    @ToolArgument(
      description =
        "An optional small snippet of surrounding text" +
          " to help identify a specific symbol within a file"
    )
    val contextSnippet: String = "",
    @ToolArgument(
      description =
        "Optional absolute path of the file in which" +
          " the symbol reference resides; without this, search everywhere"
    )
    val contextFile: String = "",
    @ToolArgument(
      description =
        "Optional glob-like pattern to filter search results by file path (e.g., \"**/src/*\")."
    )
    val include: String = "",
    @ToolArgument(
      description =
        "Optional glob-like pattern to filter out search results by file path (e.g.," +
          " \"**/test/*\")."
    )
    val exclude: String = "",
  )

  // Serialized when results are spilled to JSONL. contentRootPath is @Transient, so it is left out
  // of that file and is used only to group the text response.
  @Serializable
  data class InternalResult(
    val path: String,
    val line: Int?,
    val fullyQualifiedName: String,
    val text: String,
    val type: String?,
    @Transient val contentRootPath: String? = null,
  )

  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
    private val maxResults: Int,
    private val maxResultsInResponse: Int,
  ) : SearchCodebaseToolHandler {
    override val terms: List<String> = listOf(args.symbol)

    /**
     * Starts empty and is set only after a successful resolution with matches, so it stays empty
     * on error and on "No matches found".
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

    /**
     * The line can be -1 when the declaration's line is unknown, because the search result stores
     * -1 in place of null.
     */
    override val onResultClick: (SearchResult) -> Unit = { result ->
      navigateToPath(context.project, result.absoluteFilePath, result.line)
    }

    override suspend fun handle(): Response {
      // Waiting for smart mode keeps indexes available for resolution, and requiring committed
      // documents keeps PSI in step with unsaved editor text. doResolveSymbol needs the read lock
      // this provides.
      return constrainedReadAction(ReadConstraint.inSmartMode(context.project),
        ReadConstraint.withDocumentsCommitted(context.project)) {
        doResolveSymbol()
      }
    }

    @RequiresReadLock
    private fun doResolveSymbol(): Response {
      val project = context.project
      // The project can be closed while the read action waits for its constraints, so this is
      // checked inside the action.
      if (project.isDisposed) {
        return Response.error("project is closed", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

      val rawDeclarations: List<SymbolSearchResult>
      try {
        rawDeclarations =
          DeclarationResolver.resolve(
            project,
            args.symbol,
            args.contextSnippet,
            args.contextFile,
            fileSystem,
            context.permissions,
            true,
            args.include,
            args.exclude,
            maxResults,
          )
      } catch (e: SymbolResolutionException) {
        // Resolver failures become tool errors rather than exceptions, and an AI-exclude failure
        // gets its own status so the caller can tell it apart from other errors.
        return Response.error(
          e.reason,
          if (e.isAiExclude) Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
          else Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }

      // No matches is reported as success, not as an error.
      if (rawDeclarations.isEmpty()) {
        return Response.success("No matches found")
      }

      // Resolve each match to its declarations, falling back to the match itself
      val declarations =
        rawDeclarations
          .flatMap { result ->
            val element = result.element
            // A match that resolves to no declaration is kept as is. distinct() then drops
            // repeats, such as two matched usages that resolve to the same method.
            SearchTargetResolver.resolveDeclarations(element) ?: listOf(element)
          }
          .distinct()

      val aiExcludeService = AiExcludeService.getInstance(project)
      // Each result is sorted by path, then line, then type, and compareBy puts null lines and
      // types first within a path.
      val resultsWithRoot =
        declarations
          .map { element ->
            val toolResult = toResult(element, context, aiExcludeService)

            // The navigation element's file is preferred, so the content root follows where the
            // user would land, with the element's own file as a fallback.
            val elementForNav = element.navigationElement
            val elementFile =
              elementForNav?.containingFile?.virtualFile ?: element.containingFile?.virtualFile
            val contentRootPath = elementFile?.let { getRepositoryPath(project, it) }

            // toResult always builds exactly one ResultInPath, so single() unwraps it.
            val resultData = toolResult.results.single()
            InternalResult(
              path = toolResult.path,
              line = resultData.line,
              fullyQualifiedName = resultData.fullyQualifiedName,
              text = resultData.text,
              type = resultData.type,
              contentRootPath = contentRootPath,
            )
          }
          .sortedWith(compareBy({ it.path }, { it.line }, { it.type }))

      // The clickable list drops entries whose path does not resolve to a file and entries whose
      // file is blocked for the current permissions. The text response keeps blocked entries, but
      // with placeholder text.
      val searchResultsList =
        resultsWithRoot.mapNotNull {
          val file = findVirtualFile(it.path) ?: return@mapNotNull null
          val status = aiExcludeService.getExclusionStatus(file)
          if (isBlocked(status, context.permissions)) return@mapNotNull null

          val relativePath = projectRelativePath(file, context.project)
          SearchResult(
            absoluteFilePath = it.path,
            relativeFilePath = relativePath,
            line = it.line ?: -1,
            sourceText = findLineWithSymbol(it.text, args.symbol.substringAfterLast('.')),
          )
        }

      // The panel gets every permitted result, not the response-limited subset.
      _searchResults.value = searchResultsList
      // The helper's character limit is applied first, measured on each result's text length, and
      // then at most maxResultsInResponse entries are kept.
      val limitedResults =
        resultsWithRoot
          .takeElementsNotExceedingCharsLimit { result -> result.text.length }
          .take(maxResultsInResponse)

      // groupBy keeps first-seen order, so the sorted order survives. Results with an unknown
      // content root share the null key, and within each root, results from the same file are
      // merged under one path.
      val results =
        limitedResults
          .groupBy { it.contentRootPath }
          .mapValues { (_, v) ->
            v
              .groupBy { it.path }
              .map { (path, psiItems) ->
                FindDeclarationToolResult(
                  path = path,
                  results =
                    psiItems.map {
                      FindDeclarationToolResult.ResultInPath(
                        line = it.line,
                        fullyQualifiedName = it.fullyQualifiedName,
                        text = it.text,
                        type = it.type,
                      )
                    },
                )
              }
          }

      // The JSONL file is written only when some results were cut from the response, and it holds
      // the full sorted list.
      val jsonlFile =
        if (resultsWithRoot.size > limitedResults.size) {
          writeJsonlV1(
            context.sessionStorage,
            "find_declaration",
            resultsWithRoot,
            InternalResult.serializer(),
          )
        } else null

      // The total count is passed along with the limited groups, so the formatter can show how
      // many results exist beyond those listed.
      return Response.success(
        formatSearchResults(
          project,
          results,
          maxResultsInResponse,
          resultsWithRoot.size,
          jsonlFile,
        )
      )
    }

    private fun findLineWithSymbol(text: String, symbolName: String): String {
      val idx = text.indexOf(symbolName)
      if (idx == -1) return text.substringBefore('\n').trim()

      val lineStart = text.lastIndexOf('\n', idx).let { if (it == -1) 0 else it + 1 }

      val lineEnd = text.indexOf('\n', idx).let { if (it == -1) text.length else it }

      return text.substring(lineStart, lineEnd).trim()
    }

    // Keeps at most the first maxLines lines of the text
    private fun truncateText(text: String): String {
      val maxLines = 30
      var startIndex = 0

      // After the loop, startIndex points just past the 30th newline. Text with fewer newlines is
      // returned unchanged, so a 40-line text keeps 30 lines plus the marker.
      for (i in 0 until maxLines) {
        startIndex = text.indexOf('\n', startIndex)
        if (startIndex == -1) return text
        startIndex++
      }

      // Text whose 30th newline is its last character has nothing to cut, so it is returned
      // without the marker.
      if (startIndex < text.length) {
        return text.substring(0, startIndex) + "...truncated..."
      }

      return text
    }

    /**
     * Produces one result for the element's file, and there are three cases. With no file, path
     * and text are "<unknown>". With a blocked file, there is a placeholder and no line. Otherwise
     * there is the real line and truncated text. When aiExcludeService is null, no exclusion check
     * is made.
     */
    private fun toResult(
      element: PsiElement,
      context: ToolContext,
      aiExcludeService: AiExcludeService? = null,
    ): FindDeclarationToolResult {
      val declaration = element.navigationElement ?: element
      val elementFile = declaration.containingFile?.viewProvider?.virtualFile
      val line: Int?
      val text: String
      if (elementFile == null) {
        line = null
        text = "<unknown>"
      } else if (aiExcludeService?.getExclusionStatus(elementFile)?.let {
        isBlocked(it, context.permissions)
      } ?: false) {
        line = null
        text = "<blocked_by_aiexclude>"
      } else {
        line = lineNumber(declaration)
        text = declaration.text?.let { truncateText(it) } ?: "<unknown>"
      }
      // The qualified name comes from the original element, while line, text and type come from
      // its navigation element.
      val fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(element) ?: "<unknown>"
      val singleResult =
        FindDeclarationToolResult.ResultInPath(
          line = line,
          fullyQualifiedName = fullyQualifiedName,
          text = text,
          type = declaration.guessType(),
        )
      return FindDeclarationToolResult(
        path = elementFile?.path ?: "<unknown>",
        results = listOf(singleResult),
      )
    }
  }
}
