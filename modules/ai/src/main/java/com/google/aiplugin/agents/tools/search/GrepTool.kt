/*
 * Declares the grep tool, which builds a GrepFilesToolHandler with the tool's limits for each
 * call.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext

/** Tool that finds the project's files whose text matches a regular expression. */
class GrepTool : Tool<GrepToolArgs> {
  /**
   * Both limits go into the description as well as to the handler, so the model is told the caps
   * the handler applies: 100 files and 100 characters per line.
   */
  private val maxResults = 100
  private val maxSnippetLength = 100

  override val name: String = "grep"

  override val description: String = """
    grep finds files in the project containing text that matches the given regular expression pattern.
    Returns a JSON array of objects containing the absolute path to each file and its first matching line.
    Only a maximum of $maxResults are returned. For each match, only the first $maxSnippetLength characters of the matching text are returned.
  """.trimIndent()

  override fun createHandler(context: ToolContext, args: GrepToolArgs): GrepFilesToolHandler =
    GrepFilesToolHandler(context, args, maxResults, maxSnippetLength)

  override fun getDisplayText(args: GrepToolArgs): String = "Searched for ${args.pattern}"
}
