/*
 * Offers the web search tool to agents only when three checks pass in order. First, a current or
 * default chat model must exist. Second, its config must support web search. Third, both the
 * web-search-tool flag and the permission-model flag must be on. If any check fails, an empty list
 * is returned and no tool set is exposed.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.ToolSet
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.toToolSet
import com.google.aiplugin.agents.tools.read.WebSearchTool
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project

/** Provides the WebSearchTool as a ToolSet. */
class WebSearchToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project?): List<ToolSet> {
    val modelManager = ChatModelManager.getInstance()
    val model = modelManager.getCurrentChatModelOrDefault()

    // Only this case is logged, as a warning; the later returns that yield nothing do so silently.
    if (model == null) {
      thisLogger().warn("Current model is null, cannot provide WebSearchTool.")
      return emptyList()
    }

    val modelConfig = model.config()
    if (!modelConfig.supportsWebSearch) {
      return emptyList()
    }

    val flags = StudioBotFlags.getInstance()
    val isWebSearchEnabled = flags.isWebSearchToolEnabled() && flags.isPermissionModelEnabled()

    return if (isWebSearchEnabled) {
      listOf(WebSearchTool().toToolSet(ToolSetId.WEB_SEARCH))
    } else {
      emptyList()
    }
  }
}
