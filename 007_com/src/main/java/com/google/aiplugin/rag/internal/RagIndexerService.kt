package com.google.aiplugin.rag.internal

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.rag.bm25.Bm25IndexerService
import com.google.aiplugin.rag.embedding.EmbeddingIndexerService
import com.intellij.openapi.vfs.VirtualFile

/** An index of the project files' text, and the agent tool that searches it. */
interface RagIndexerService {
  /** False when the index could not be opened or its mode is off; the other calls then do nothing. */
  val active: Boolean

  val version: Int

  fun index(file: VirtualFile)

  fun unindex(file: VirtualFile)

  fun isIndexed(file: VirtualFile): Boolean

  fun searchTool(): Tool<*>

  /** Finds the application's index service of one kind. */
  abstract class Provider {
    abstract fun getInstance(): RagIndexerService

    companion object {
      /** The index service of the current [IndexerModeProvider] mode, or null when indexing is off. */
      fun getService(): RagIndexerService? =
        when (IndexerModeProvider.getCurrentMode()) {
          IndexerMode.BM25 -> Bm25IndexerService.getInstance()
          IndexerMode.EMBEDDING -> EmbeddingIndexerService.getInstance()
          else -> null
        }
    }
  }
}
