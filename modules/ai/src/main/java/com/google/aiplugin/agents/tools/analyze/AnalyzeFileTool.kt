/*
 * Declares the analyze_file tool, which the model calls with a file's absolute path. It gives the
 * running and completed labels shown in the chat, and it hands each call to an
 * AnalyzeFileToolHandler built with the same virtual file system, which is the local one by
 * default.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

/** Analyzes a file by its path with the IDE's main passes ([FileCritic]), as [AnalyzeFileToolHandler] does. */
@ToolDescription(
  summary = "Analyzes the given file and returns the errors and warnings the IDE finds in it",
  instructions = "Use this after editing a file to check that it still compiles.",
  examples = ["analyze_file(absolutePath = \"/path/to/src/File.kt\")"],
)
@ToolResult(description = "A JSON array of the warnings found (severity, message, line), or an error")
class AnalyzeFileTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<AnalyzeFileToolArgs> {
  override val name = "analyze_file"
  override val icon = BasicToolIcon.SEARCH

  /**
   * The label names only the file, because File.name keeps the last segment of the path:
   * "/path/to/src/File.kt" shows as "Analyzing File.kt".
   */
  override fun getRunningDisplayText(args: AnalyzeFileToolArgs) = "Analyzing ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: AnalyzeFileToolArgs) = "Analyzed ${File(args.absolutePath).name}"

  /**
   * Each call gets a new handler, so the tool itself keeps no state between calls.
   */
  override fun createHandler(context: ToolContext, args: AnalyzeFileToolArgs): ToolHandler = AnalyzeFileToolHandler(context, fileSystem, args)
}
