/*
 * Extends RagIndexerService with a suspending text search returning Ints and a default
 * EmbeddingSearchTool.
 */
package com.google.aiplugin.rag.embedding

import com.google.aiplugin.rag.internal.RagIndexerService
import com.intellij.openapi.components.service

interface EmbeddingIndexerService : RagIndexerService {

  suspend fun search(query: String): List<Int>

  override fun searchTool(): EmbeddingSearchTool = EmbeddingSearchTool()

  companion object: RagIndexerService.Provider() {
    const val EMBEDDING_INDEX_VERSION: Int = 1
    // Resolves the implementation registered with the IntelliJ service container.
    override fun getInstance(): EmbeddingIndexerService = service<EmbeddingIndexerService>()
  }
}
