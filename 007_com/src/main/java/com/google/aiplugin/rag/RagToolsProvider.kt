package com.google.aiplugin.rag

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.rag.bm25.Bm25GrepTool
import com.google.aiplugin.rag.bm25.Bm25IndexerService
import com.google.aiplugin.rag.doc.KbArticleLookupTool
import com.google.aiplugin.rag.doc.KbIndexerService
import com.google.aiplugin.rag.doc.KbSearchTool
import com.google.aiplugin.rag.internal.RagIndexerService

class RagToolsProvider : ToolsProvider {
  override fun getTools(): List<Tool<*>> {
    // The Android documentation tools, while the knowledge base is registered.
    val docTools = if (KbIndexerService.getInstance() != null) listOf(KbSearchTool(), KbArticleLookupTool()) else emptyList()
    val indexService = RagIndexerService.Provider.getService()
    // No code search tool is offered when the index service is missing or inactive.
    if (indexService == null || !indexService.active) return docTools
    // Beside the BM25 code search, the grep tool that ranks its matches with the same index.
    val grepTools = if (indexService is Bm25IndexerService) listOf(Bm25GrepTool()) else emptyList()
    return listOf(indexService.searchTool()) + grepTools + docTools
  }

  companion object {
    const val MAX_RESULTS = 50
  }
}
