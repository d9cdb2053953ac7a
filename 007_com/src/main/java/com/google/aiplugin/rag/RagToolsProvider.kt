package com.google.aiplugin.rag

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.rag.internal.RagIndexerService

class RagToolsProvider : ToolsProvider {
  override fun getTools(): List<Tool<*>> {
    val indexService = RagIndexerService.Provider.getService()
    // No tool is offered when the index service is missing or inactive.
    if (indexService == null || !indexService.active) return emptyList()
    return listOf(indexService.searchTool())
  }

  companion object {
    const val MAX_RESULTS = 50
  }
}
