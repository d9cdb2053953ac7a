package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.vcs.GitTool
import com.google.aiplugin.agents.tools.vcs.ListVcsRootsTool
import com.google.aiplugin.agents.tools.write.WriteFileTool

/**
 * A provider that offers a set of built-in tools for the agent.
 *
 * These tools are available by default and provide the core capabilities for interacting with the
 * IDE.
 */
class BuiltinToolsProvider : ToolsProvider {
  override fun getTools(): List<Tool<*>> {
    // Each call builds new tool instances. This list order is kept in the combined set that
    // ToolsProvider.getTools returns.
    return listOf(
      ReadFileTool(),
      WriteFileTool(),
      AnalyzeCurrentFileTool(),
      FindFilesTool(),
      GrepTool(),
      ListFilesTool(),
      ResolveSymbolTool(),
      FindUsagesTool(),
      GitTool(),
      ListVcsRootsTool(),
    )
  }
}
