package com.google.aiplugin.rag.internal

/** The index of the project files that the search tools use: the service of the current indexer mode. */
object RagIndexer {
  /** The current mode's index service, or null when indexing is off. */
  fun getInstance(): RagIndexerService? = RagIndexerService.Provider.getService()
}
