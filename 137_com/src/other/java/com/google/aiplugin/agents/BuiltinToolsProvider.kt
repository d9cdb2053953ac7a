/*
 * Registers the built-in agent tool classes under ToolSetId keys when the provider is constructed,
 * through register from AbstractToolsProvider. Some entries have no condition; the others pass a
 * trailing lambda that reads StudioBotFlags.getInstance() each time the base class invokes it, so
 * flag values are not fixed in the init block.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.planning.tools.NotifyUserTool
import com.google.aiplugin.agents.planning.tools.TaskBoundaryTool
import com.google.aiplugin.agents.tools.AbstractToolsProvider
import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.execute.RunShellCommandTool
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import com.google.aiplugin.agents.tools.read.ReadFileToolV1
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.search.FindDeclarationTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.write.MultiReplaceFileContentTool
import com.google.aiplugin.agents.tools.write.ReplaceFileContentTool
import com.google.aiplugin.agents.tools.write.WriteFileTool

class BuiltinToolsProvider : AbstractToolsProvider() {
  init {
    // One registration can list several tool classes; both planning tools share this id and one
    // flag.
    register(ToolSetId.PLAN, TaskBoundaryTool::class, NotifyUserTool::class) {
      StudioBotFlags.getInstance().isPlanningModeEnabled
    }
    register(ToolSetId.READ_FILE, ReadFileToolV1::class)
    register(ToolSetId.READ_FILE_OUTLINE, ReadFileOutlineTool::class) {
      StudioBotFlags.getInstance().isReadOutlineToolEnabled
    }
    register(ToolSetId.WRITE_FILE, WriteFileTool::class)
    // This predicate and the one for MULTI_REPLACE_FILE_CONTENT test the same flag.
    register(ToolSetId.REPLACE_TEXT, ReplaceFileContentTool::class) {
      StudioBotFlags.getInstance().isReplaceTextToolEnabled
    }
    register(ToolSetId.MULTI_REPLACE_FILE_CONTENT, MultiReplaceFileContentTool::class) {
      StudioBotFlags.getInstance().isReplaceTextToolEnabled
    }
    // Both flags must be on; && short-circuits, so the read-URL flag is read only when the
    // permission model flag is true.
    register(ToolSetId.READ_URL, ReadUrlTool::class) {
      StudioBotFlags.getInstance().isPermissionModelEnabled &&
        StudioBotFlags.getInstance().isReadUrlToolEnabled
    }
    register(ToolSetId.LIST_FILES, ListFilesTool::class)
    // This predicate and the RESOLVE_SYMBOL one negate each other, so for any flag value exactly
    // one of the two is true.
    register(ToolSetId.FIND_DECLARATION, FindDeclarationTool::class) {
      StudioBotFlags.getInstance().isFindDeclarationToolEnabled
    }
    register(ToolSetId.RESOLVE_SYMBOL, ResolveSymbolTool::class) {
      !StudioBotFlags.getInstance().isFindDeclarationToolEnabled
    }
    register(ToolSetId.FIND_USAGE, FindUsagesTool::class)
    register(ToolSetId.ASK_USER, AskUserTool::class) {
      StudioBotFlags.getInstance().isAskUserToolEnabled
    }
    // The else call is made on the value this register returns and names AnalyzeCurrentFileTool
    // with no predicate of its own.
    register(ToolSetId.ANALYZE_FILE, AnalyzeFileTool::class) {
      StudioBotFlags.getInstance().isAgentCriticViaMainPassesEnabled
    }
    .`else`(
      AnalyzeCurrentFileTool::class,
    )
    // Here the permission model flag is the second operand, read only when the shell flag is true.
    register(ToolSetId.RUN_SHELL_TOOL, RunShellCommandTool::class) {
      StudioBotFlags.getInstance().isRunShellCommandEnabled &&
        StudioBotFlags.getInstance().isPermissionModelEnabled
    }
  }
}
