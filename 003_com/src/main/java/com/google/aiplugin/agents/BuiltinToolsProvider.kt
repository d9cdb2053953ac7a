/*
 * Assembles the built-in tool sets offered to agents, each keyed by a ToolSetId. StudioBotFlags
 * decides which optional tools are added and which of two alternatives fills a shared slot.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.execute.RunShellCommandTool
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.search.FindDeclarationTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.intellij.openapi.project.Project

/**
 * Provides builtin tools.
 */
class BuiltinToolsProvider : ToolsProvider {
  /**
   * A new list is built on each call, and every flag is read again at that time.
   */
  override fun getToolSets(project: Project?): List<ToolSet> {
    return buildList {
      add(ReadFileTool().toToolSet(ToolSetId.READ_FILE))
      if (StudioBotFlags.getInstance().isReadOutlineToolEnabled) {
        add(ReadFileOutlineTool().toToolSet(ToolSetId.READ_FILE_OUTLINE))
      }
      // Write and delete go into one WRITE_FILE set, unlike the single-tool sets built with
      // toToolSet.
      add(ToolSet(ToolSetId.WRITE_FILE, listOf(WriteFileTool(), DeleteFileTool())))
      // URL reading needs both the permission model flag and its own flag.
      if (StudioBotFlags.getInstance().isPermissionModelEnabled &&
          StudioBotFlags.getInstance().isReadUrlToolEnabled) {
        add(ReadUrlTool().toToolSet(ToolSetId.READ_URL))
      }
      add(ListFilesTool().toToolSet(ToolSetId.LIST_FILES))
      add(FindFilesTool().toToolSet(ToolSetId.FIND_FILES))
      // Exactly one of the two is added, so turning this flag off yields RESOLVE_SYMBOL instead of
      // FIND_DECLARATION.
      if (StudioBotFlags.getInstance().isFindDeclarationToolEnabled) {
        add(FindDeclarationTool().toToolSet(ToolSetId.FIND_DECLARATION))
      } else {
        add(ResolveSymbolTool().toToolSet(ToolSetId.RESOLVE_SYMBOL))
      }
      add(FindUsagesTool().toToolSet(ToolSetId.FIND_USAGE))
      if (StudioBotFlags.getInstance().isReplaceTextToolEnabled) {
        add(ReplaceTextTool().toToolSet(ToolSetId.REPLACE_TEXT))
      }
      if (StudioBotFlags.getInstance().isAskUserToolEnabled) {
        add(AskUserTool().toToolSet(ToolSetId.ASK_USER))
      }
      // Both branches register under ANALYZE_FILE, so the set id stays the same and only the tool
      // behind it changes.
      if (StudioBotFlags.getInstance().isAgentCriticViaMainPassesEnabled) {
        add(AnalyzeFileTool().toToolSet(ToolSetId.ANALYZE_FILE))
      }
      else {
        add(AnalyzeCurrentFileTool().toToolSet(ToolSetId.ANALYZE_FILE))
      }
      // Like URL reading, shell commands are added only when the permission model is also enabled.
      if (StudioBotFlags.getInstance().isRunShellCommandEnabled &&
          StudioBotFlags.getInstance().isPermissionModelEnabled) {
        add(RunShellCommandTool().toToolSet(ToolSetId.RUN_SHELL_TOOL))
      }
    }
  }
}
