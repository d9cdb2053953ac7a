package com.android.studio.ml.linkify

import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.encodeUrl
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks and links file paths found in text.
 *
 * This class maintains a list of file paths tracked from a source [Trajectory] and uses them to
 * improve path detection in Markdown text. It understands both absolute paths and relative paths,
 * and leverages the file paths tracked by this helper to disambiguate paths found in text. For
 * example, given an input path of "image.png", PathTracker will try to match it against the
 * tracked paths and, if it finds a match, link it to the tracked file.
 *
 * Example:
 * ```kotlin
 * val pathDetector = PathTracker()
 * pathDetector.updateTo(trajectory, project, upToIndex = 10)
 * val markdown = "Check out path/to/my/file.txt for more info."
 * val markdownWithLinks = pathDetector.linkifyMarkdown(markdown, project = project)
 * ```
 */
class PathTracker(maxPaths: Int = 200) {
  /** Mutex to ensure thread-safe access to the maps and sets. */
  private val mutex = Mutex()
  /** Stores the tracked paths. */
  private val pathStore = PathStore(maxPaths)
  /** Cache of known valid path prefixes (up to the 2nd path segment). */
  private val validPrefixes = mutableSetOf<String>()
  /** Cache of known invalid path prefixes. */
  private val invalidPrefixes = mutableSetOf<String>()
  /** Index of the last step processed from the trajectory. */
  private var lastProcessedIndex = -1

  /** Returns a list of the file paths currently being tracked. */
  val trackedFiles: List<File>
    get() = pathStore.getTrackedFiles()

  /**
   * Updates the set of tracked paths by processing a [Trajectory] up to a specific index.
   *
   * If the resulting end index is less than the last processed one, the tracked paths are cleared
   * and re-calculated from the beginning.
   *
   * @param trajectory The source trajectory to extract paths from.
   * @param upToIndex The index in the trajectory's steps to process up to (inclusive).
   */
  suspend fun updateTo(trajectory: Trajectory, project: Project, upToIndex: Int) =
    mutex.withLock {
      val steps = trajectory.steps
      // With no steps, end is -1 and the loop below does not run.
      val end = minOf(upToIndex, steps.size - 1)

      // A smaller end (for example, a shorter trajectory) invalidates everything, so the state is
      // rebuilt from step 0. An equal end processes nothing.
      if (end < lastProcessedIndex) {
        // Invalidate all derived data structures and start over from the first step
        pathStore.clear()
        validPrefixes.clear()
        invalidPrefixes.clear()
        lastProcessedIndex = -1
      }

      for (i in (lastProcessedIndex + 1)..end) {
        updateWithLocked(project, steps[i])
        // This advances after each step, so if a step throws, the next call resumes after the last
        // completed step.
        lastProcessedIndex = i
      }
    }

  /** Processes a single step in the trajectory to extract paths. Assumes the mutex is locked. */
  private fun updateWithLocked(project: Project, step: Step) {
    when (step) {
      is ModelResponseStep -> {
        // Model text is markdown, so link labels and targets are skipped. Tool arguments below are
        // raw values and are scanned without bracket tracking.
        step.text?.let { addPathsFromTextLocked(project, it, true) }
        step.thought?.let { addPathsFromTextLocked(project, it, true) }
      }

      is ToolCallStep -> handleToolCallLocked(project, step)
    }
  }

  /** Handles a [ToolCallStep] by either processing its [PathProviderPayload] or its arguments. */
  private fun handleToolCallLocked(project: Project, step: ToolCallStep) {
    val payload = step.payload
    if (payload is PathProviderPayload) {
      payload.getPaths(project).forEach { trackPathLocked(it) }
    } else {
      handleToolResponseLocked(project, step.toolName, step.args)
    }
  }

  /** Extracts paths from tool call arguments based on their parameter names. */
  private fun handleToolResponseLocked(
    project: Project,
    toolName: String,
    args: Map<String, Any?>,
  ) {
    // Arguments of code_search are not used for path extraction.
    if (toolName == "code_search") {
      // Returning here means none of this tool's arguments add tracked paths.
      return
    }

    args.forEach { (paramName, anyValue) ->
      when (paramName) {
        // Extract paths from known path-valued argument names.
        "path",
        "absolutePath",
        "absoluteFilePath",
        "containingFile",
        "vcsRoot",
        "repoRoot" -> (anyValue as? String)?.let { addPathsFromTextLocked(project, it, false) }
      }
    }
  }

  /** Adds file paths found in a block of text to the tracked set. */
  suspend fun addPathsFromText(
    project: Project,
    text: String,
    trackBracketBalance: Boolean,
  ) = mutex.withLock { addPathsFromTextLocked(project, text, trackBracketBalance) }

  /**
   * Internal implementation of [addPathsFromText] that assumes the lock is held.
   *
   * Iterates through the text and uses the [findNextLinkLocked] logic to identify and track all
   * path-like strings.
   *
   * @param trackBracketBalance If true, text inside markdown link brackets and parentheses is
   *   skipped.
   */
  private fun addPathsFromTextLocked(project: Project, text: String, trackBracketBalance: Boolean) {
    var remainingStart = 0
    while (remainingStart < text.length) {
      // Each scan resumes at the end of the previous match. It stops at the first scan that finds
      // nothing.
      remainingStart =
        findNextLinkLocked(
            project,
            text,
            remainingStart,
            allowDirectoryLinks = true,
            trackBracketBalance = trackBracketBalance,
          )
          ?.end ?: break
    }
  }

  /**
   * Manually adds a path to the tracked set.
   *
   * Unlike updating through steps, this operation is additive and does not clear existing paths.
   *
   * @param file The path to add.
   */
  suspend fun trackPath(file: File?) = mutex.withLock { trackPathLocked(file) }

  /** Internal implementation of [trackPath] that assumes the lock is held. */
  private fun trackPathLocked(file: File?) {
    // A null file is ignored.
    file?.let { pathStore.add(it) }
  }

  /**
   * Verifies if a path represented by a [File] object exists on the filesystem.
   *
   * Uses a cache to avoid redundant I/O operations. It checks for the existence of the part of the
   * path up to a certain prefix.
   *
   * @param file The [File] object to verify.
   * @return `true` if the path exists, `false` otherwise.
   */
  private fun checkExistsLocked(file: File, allowDirectoryLinks: Boolean): Boolean {
    val path = file.path
    // Get the path up to the 2nd segment to check for existence.
    val prefix = getPathPrefix(path) ?: return false

    // Check the cache first to see if we've already validated this prefix.
    if (prefix in validPrefixes) {
      return file.exists() && (file.isFile || allowDirectoryLinks && file.isDirectory)
    }

    // Check if we've already determined that this prefix is invalid.
    if (prefix in invalidPrefixes) {
      return false
    }

    if (file.exists() && (file.isFile || allowDirectoryLinks && file.isDirectory)) {
      validPrefixes.add(prefix)
      return true
    }

    // If the path doesn't exist, cache that result for future checks.
    if (prefix !in invalidPrefixes && !File(prefix).exists()) {
      invalidPrefixes.add(prefix)
    }
    return false
  }

  /**
   * Gets a prefix of a path consisting of a certain number of segments.
   *
   * Paths starting with "~/" are expanded to the user's home directory.
   *
   * @param path The path to extract the prefix from.
   * @param resultSegments The number of segments to include in the prefix.
   * @return A [String] representing the path prefix, or `null` if the path has fewer segments.
   */
  private fun getPathPrefix(path: String, resultSegments: Int = 2): String? {
    if (path.startsWith("~/")) {
      val expandedFile = FileUtil.expandUserHome(path)
      return getPathPrefix(expandedFile, resultSegments)
    }

    var segments = 0
    // Counting is short-circuited, so repeated separators ("a//b") count once, and a leading "/"
    // or the separator after "C:" is not counted. For example, "/usr/lib/x" gives "/usr/lib",
    // "C:\a\b\c" gives "C:\a\b", and "a/b" gives null.
    for (i in 0 until path.length) {
      when (path[i]) {
        '/',
        '\\' ->
          // Don't count separators that directly follow another separator or a drive colon.
          if (
            i > 0 &&
              path[i - 1] != '/' &&
              path[i - 1] != '\\' &&
              path[i - 1] != ':' &&
              ++segments == resultSegments
          ) {
            return path.substring(0, i)
          }
      }
    }
    // Fewer than two counted separators means there is no prefix, and checkExistsLocked then
    // returns false.
    return null
  }

  /**
   * Converts a Markdown string by converting path-like strings into Markdown links.
   *
   * This method identifies file paths and potential file names within the text and transforms them
   * into `[label](url)` format for use in a Markdown viewer. It handles multiple formats:
   * - Text inside existing Markdown links (`[label](url)`) is left alone
   * - Inline code (`` `path` ``)
   * - Plain text paths
   *
   * @param markdown The Markdown string to process.
   * @param allowDirectoryLinks Whether existing directories may be linked.
   * @param project The current [Project], used for resolving virtual paths.
   * @return A string with paths converted into Markdown links, or the original string if no paths
   *   are found.
   */
  suspend fun linkifyMarkdown(
    markdown: String,
    allowDirectoryLinks: Boolean = true,
    project: Project,
  ): String =
    mutex.withLock {
      // If nothing matches, the input is returned unchanged and no builder is allocated.
      var curr =
        findNextLinkLocked(project, markdown, 0, allowDirectoryLinks, true) ?: return markdown
      val sb = StringBuilder()
      var from = 0
      while (true) {
        sb.append(markdown.substring(from, curr.start))
        // The next search starts after this link, so replacements never overlap.
        from = curr.end
        sb.append("[").append(escapeMarkdownLabel(curr.label)).append("](").append(curr.url)
          .append(")")
        curr = findNextLinkLocked(project, markdown, from, allowDirectoryLinks, true) ?: break
      }
      sb.append(markdown.substring(from))
      sb.toString()
    }

  /**
   * Core logic to find the next path-like element (link, code block path) in a string.
   *
   * It scans from a given `offset` and identifies various path formats, including inline code
   * paths, symbols in inline code and plain text paths.
   *
   * @param project The current [Project], used for context.
   * @param markdown The full Markdown string being processed.
   * @param offset The starting position to search from.
   * @param allowDirectoryLinks Whether existing directories may be linked.
   * @param trackBracketBalance Whether text inside markdown link brackets and parentheses is
   *   skipped.
   * @return A [MarkdownLink] object if a path is found, otherwise `null`.
   */
  private fun findNextLinkLocked(
    project: Project,
    markdown: String,
    offset: Int,
    allowDirectoryLinks: Boolean,
    trackBracketBalance: Boolean = true,
  ): MarkdownLink? {
    // Nesting depth of markdown link brackets and parentheses.
    var brackets = 0
    // True if the last character was an odd backslash (indicating escaped formatting characters).
    var prevCharIsEscape = false
    // The start index of an inline code span (its opening backtick), or -1 outside of one.
    var quotedPathStart = -1
    // The start index of a plain text path that has been found, but for which we haven't
    // determined whether it forms a valid link yet.
    var pathStart = -1
    // A count of the forward-slashes or backslashes that have been encountered in the current
    // path.
    var slashes = 0

    var i = offset
    while (i < markdown.length) {
      val c = markdown[i]
      // Fenced blocks are never linked. An unclosed fence consumes the rest of the text.
      if (c == '`' && markdown.startsWith("```", i)) {
        // Skip over ``` blocks; an open inline code span ends here.
        if (quotedPathStart != -1) {
          quotedPathStart = -1
        }

        // Skip ahead until the matching closing backticks (```)
        val endBlock = markdown.indexOf("```", i + 3)
        if (endBlock == -1) {
          if (pathStart == -1) i = markdown.length
          break
        }
        i = endBlock + 3
        pathStart = -1
        slashes = 0
        prevCharIsEscape = false
        continue
      }

      if (c == '[') {
        if (trackBracketBalance && !prevCharIsEscape) {
          ++brackets
        }
      } else if (c == ']') {
        if (trackBracketBalance && !prevCharIsEscape && brackets > 0) {
          --brackets
        }
      } else if (c == '(') {
        // '(' counts only directly after ']', that is, as the target of a markdown link.
        if (trackBracketBalance && i > 0 && markdown[i - 1] == ']' && !prevCharIsEscape) {
          ++brackets
        }
      } else if (c == ')') {
        if (trackBracketBalance && brackets > 0 && !prevCharIsEscape) {
          --brackets
        }
      } else if (c == '\\') {
        // Unlike '/', a backslash never starts a path. It only counts inside a path or a code span
        // that has already started.
        if (brackets == 0 && (quotedPathStart != -1 || pathStart != -1)) {
          ++slashes
        }
      } else if (c == '/') {
        if (brackets == 0) {
          if (quotedPathStart == -1 && pathStart == -1) {
            pathStart = i
            slashes = 1
          } else {
            ++slashes
          }
        }
      } else if (isPathCharacter(c)) {
        // Plain paths are not tracked inside an open code span. The span's contents are judged
        // when its closing backtick arrives.
        if (brackets == 0 && pathStart == -1 && quotedPathStart == -1) {
          pathStart = i
        }
      } else if (c == '`') {
        // A backtick inside link brackets, or an escaped one, cancels any open span instead of
        // opening one.
        if (brackets != 0 || prevCharIsEscape) {
          quotedPathStart = -1
        } else if (quotedPathStart == -1) {
          quotedPathStart = i
          slashes = 0
          pathStart = -1
        } else {
          val code = markdown.substring(quotedPathStart + 1, i)
          // A span is treated as a path if it has a separator, starts with "/", or starts with a
          // drive root such as "C:/".
          if (
            slashes >= 1 ||
              code.startsWith("/") ||
              (code.length > 2 &&
                code[1] == ':' &&
                (code[2] == '\\' || code[2] == '/')) // Windows root drive (C:/).
          ) {

            // Archive and URL-style references are linked without any existence check.
            if (
              code.contains(".jar!/") ||
                code.startsWith("jrt:") ||
                code.startsWith("file:") ||
                code.startsWith("jar:")
            ) {
              val fullUrl =
                if (code.contains("://") || !code.contains("!/")) {
                    code
                  } else {
                    "jar://$code"
                  }
                  .encodeUrl()

              val label =
                if (code.startsWith("jrt:")) {
                  // For jrt references, the ";element:" suffix is dropped before taking the name.
                  File(code.substringBeforeLast(";element:")).name
                } else {
                  File(code).name
                }
              return MarkdownUrlLink(
                markdown = markdown,
                start = quotedPathStart,
                end = i + 1,
                label = label,
                url = fullUrl,
              )
            } else {
              val file = code.toFile()
              if (checkExistsLocked(file, allowDirectoryLinks)) {
                // The file is tracked before linking, so later bare mentions of its name or
                // relative path can match it.
                trackPathLocked(file)
                return createMarkdownPathLinkLocked(
                  markdown,
                  quotedPathStart,
                  i + 1,
                  project,
                  file,
                  fileNameOnly = false,
                )
              }
            }
          }

          // Fallback for spans that don't exist on disk: spans without separators match tracked
          // file names, and spans with separators match tracked relative paths.
          if (slashes == 0 && pathStore.isNotEmpty()) {
            val filename = pathStore.matchFilename(markdown, quotedPathStart + 1, i)
            if (filename != null) {
              return createMarkdownPathLinkLocked(
                markdown,
                quotedPathStart,
                i + 1,
                project,
                filename,
                fileNameOnly = true,
              )
            }
          } else if (slashes > 0 && pathStore.isNotEmpty()) {
            val relativePath = pathStore.matchRelativePath(markdown, quotedPathStart + 1, i)
            if (relativePath != null) {
              // Match with a tracked file by its relative path.
              return createMarkdownPathLinkLocked(
                markdown,
                quotedPathStart,
                i + 1,
                project,
                relativePath,
                fileNameOnly = false,
              )
            }
          }

          val text = code.removeSurrounding(delimiter = "`")
          // Symbols are only tried for spans without separators, after every path match has
          // failed.
          if (
            slashes == 0 &&
              LinkSymbolProvider.isLikelySymbol(text, ALLOW_SEARCHING_FOR_MEMBERS_BY_NAME) &&
              LinkSymbolProvider.symbolExists(project, text, ALLOW_LIBRARY_SEARCH)
          ) {
            val fullUrl = "file://symbol://$text"

            return MarkdownUrlLink(
              markdown = markdown,
              start = quotedPathStart,
              end = i + 1,
              label = text,
              url = fullUrl,
            )
          }

          // The span closes without a link and scanning continues past it.
          quotedPathStart = -1
        }
      } else {
        // Any other character ends a plain path, and the pending path is judged here.
        if (brackets == 0 && pathStart != -1) {
          if (slashes >= 1) {
            getPathAtLocked(project, markdown, pathStart, i, allowDirectoryLinks)?.let {
              link: MarkdownLink ->
              trackPathLocked(link.file)
              return link
            }
            // Matches against tracked paths need at least 4 characters (for example, "a.kt"), so
            // short words are not linked.
            if (pathStore.isNotEmpty() && i - pathStart >= 4) {
              val end = trimPathEnd(markdown, pathStart, i)
              pathStore.matchRelativePath(markdown, pathStart, end)?.let { file ->
                return createMarkdownPathLinkLocked(
                  markdown,
                  pathStart,
                  end,
                  project,
                  file,
                  fileNameOnly = false,
                )
              }
            }
          } else if (slashes == 0 && pathStore.isNotEmpty() && i - pathStart >= 4) {
            val end = trimPathEnd(markdown, pathStart, i)
            pathStore.matchFilename(markdown, pathStart, end)?.let { file ->
              return createMarkdownPathLinkLocked(
                markdown,
                pathStart,
                end,
                project,
                file,
                fileNameOnly = true,
              )
            }
          }
        }
        // Separators inside an open inline code span keep counting, so a span such as `a b/c`
        // still counts as having a separator.
        pathStart = -1

        // Separators inside an open inline code span keep counting.
        if (quotedPathStart == -1) {
          slashes = 0
        }
      }

      // Escape parity: in "\\[" the second backslash is escaped by the first, so the '[' after it
      // still counts as a bracket.
      prevCharIsEscape = (c == '\\') && !prevCharIsEscape
      i += 1
    }

    // This handles a plain path that runs to the end of the text or up to an unclosed fence.
    if (brackets == 0 && pathStart != -1) {
      if (slashes >= 1) {
        if (
          i == markdown.length &&
            quotedPathStart != -1 &&
            pathStart == quotedPathStart + 1
        ) {
          // If the path is inside an unclosed "`" at the end of the string we may have found only
          // a partial path, so we return null instead.
          return null
        }

        getPathAtLocked(project, markdown, pathStart, i, allowDirectoryLinks)?.let {
          link: MarkdownLink ->
          // If the path is at the end of the string but its file doesn't exist we consider it to
          // be a partial match, so we return null instead.
          if (i == markdown.length && link.file?.exists() != true) {
            return null
          }
          trackPathLocked(link.file)
          return link
        }
        if (pathStore.isNotEmpty()) {
          val end = trimPathEnd(markdown, pathStart, i)
          pathStore.matchRelativePath(markdown, pathStart, end)?.let { file ->
            return createMarkdownPathLinkLocked(
              markdown,
              pathStart,
              end,
              project,
              file,
              fileNameOnly = false,
            )
          }
        }
      } else if (slashes == 0 && pathStore.isNotEmpty()) {
        val end = trimPathEnd(markdown, pathStart, i)
        pathStore.matchFilename(markdown, pathStart, end)?.let { file ->
          return createMarkdownPathLinkLocked(
            markdown,
            pathStart,
            end,
            project,
            file,
            fileNameOnly = true,
          )
        }
      }
    }
    return null
  }

  /**
   * Extracts a potential path from a substring and, if it exists, creates a link.
   *
   * @param markdown The full Markdown string.
   * @param offset The starting offset of the potential path.
   * @param end The ending offset of the potential path.
   * @param project The current [Project].
   * @return A [MarkdownPathLink] if a valid, existing path is found, otherwise `null`.
   */
  private fun getPathAtLocked(
    project: Project,
    markdown: String,
    offset: Int,
    end: Int,
    allowDirectoryLinks: Boolean,
  ): MarkdownLink? {
    // File links should be handled in a separate method.
    if (markdown.regionMatches(offset, "file:", 0, 5)) {
      return null
    }

    // Trim trailing characters that are not part of the path.
    val pathEnd = trimPathEnd(markdown, offset, end)
    // The whole candidate was trailing punctuation, so there is nothing to link.
    if (offset == pathEnd) return null

    val filePath = markdown.substring(offset, pathEnd)
    val file = filePath.toFile()
    if (checkExistsLocked(file, allowDirectoryLinks)) {
      return createMarkdownPathLinkLocked(
        markdown,
        offset,
        pathEnd,
        project,
        file,
        fileNameOnly = false,
      )
    }
    return null
  }

  /**
   * Creates a [MarkdownPathLink] for a matched file.
   *
   * This involves converting the file to a URL and determining the appropriate label (e.g., full
   * project-relative path or just the filename).
   *
   * @param markdown The original Markdown string.
   * @param pathStart The start index of the path in the string.
   * @param pathEnd The end index of the path in the string.
   * @param project The current [Project].
   * @param file The matched [File].
   * @param fileNameOnly If `true`, the link label will be just the filename.
   * @return A new [MarkdownPathLink] instance.
   */
  private fun createMarkdownPathLinkLocked(
    markdown: String,
    pathStart: Int,
    pathEnd: Int,
    project: Project,
    file: File,
    fileNameOnly: Boolean,
  ): MarkdownPathLink {
    val url = fileToUrlString(file)
    val virtualFile = url.findVirtualFile()

    // Determine the label for the link based on whether we only want the filename.
    var label =
      if (fileNameOnly) {
        virtualFile?.name ?: file.name
      } else if (virtualFile != null) {
        virtualFile.projectRelativePath(project)
      } else {
        val basePath = project.basePath
        val path = file.path
        // Example: basePath "/p" and path "/p/app/A.kt" give the label "app/A.kt". The project
        // root itself keeps its full path.
        if (basePath != null && path.startsWith(basePath) && path != basePath) {
          path.removePrefix(basePath).removePrefix("\\").removePrefix("/")
        } else {
          path
        }
      }

    // Keep a trailing separator from the original text when the file is a directory.
    val original =
      if (markdown[pathStart] == '`') {
        // For a code span, pathStart and pathEnd include both backticks, so they are stripped
        // here.
        markdown.substring(pathStart + 1, pathEnd - 1)
      } else {
        markdown.substring(pathStart, pathEnd)
      }
    if (
      (original.endsWith("/") || original.endsWith("\\")) &&
        !label.endsWith("/") &&
        !label.endsWith("\\") &&
        checkExistsLocked(file, true) &&
        file.isDirectory
    ) {
      label += if (original.endsWith("/")) "/" else "\\"
    }

    return MarkdownPathLink(
      markdown = markdown,
      start = pathStart,
      end = pathEnd,
      label = label,
      url = url,
      file = file,
    )
  }
}
