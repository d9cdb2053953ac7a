/*
 * Resolves the active retrieval index mode from a JVM-wide system property and falls back to BM25
 * when the property is unset. The property is read again on every call, so setCurrentMode, the two
 * boolean checks and any other code that writes the same key share one process-wide value. The
 * embedding mode is honored only when the IntelliJ application runs in internal mode; otherwise it
 * drops to the default with a warning.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.VisibleForTesting

object IndexerModeProvider {
  private val logger = Logger.getInstance(IndexerModeProvider::class.java)
  private val DEFAULT_MODE = IndexerMode.BM25

  const val RAG_INDEX_PROPERTY_KEY = "gemini.rag.index"

  const val COMMON_DESCRIPTION =
    "Use this tool when answering the user's query requires first searching through the codebase\n" +
      "in natural language. If you already know a specific symbol, you can use the `grep` tool instead.\n" +
      "When using this tool, if there are not enough results, consider widening the search terms\n" +
      "and search again. Once relevant files are found, use read_file tool to read those files\n" +
      "as appropriate."

  @VisibleForTesting
  fun setCurrentMode(value: IndexerMode) {
    System.setProperty(RAG_INDEX_PROPERTY_KEY, value.modeName)
  }

  fun getCurrentMode(): IndexerMode {
    // An unset property yields BM25, but any value matching neither mode name, including an empty
    // string, yields NONE rather than the default.
    val ragIndexer = System.getProperty(RAG_INDEX_PROPERTY_KEY) ?: return DEFAULT_MODE
    return when (ragIndexer) {
      IndexerMode.BM25.modeName -> IndexerMode.BM25
      IndexerMode.EMBEDDING.modeName -> orDefaultInProduction(IndexerMode.EMBEDDING)
      else -> IndexerMode.NONE
    }
  }

  val isBm25Mode: Boolean
    get() = getCurrentMode() == IndexerMode.BM25

  val isEmbeddingMode: Boolean
    get() = getCurrentMode() == IndexerMode.EMBEDDING

  /**
   * Logs on each resolution, so every getCurrentMode call made while the property holds the
   * embedding name writes an info or warn entry.
   */
  private fun orDefaultInProduction(preferred: IndexerMode): IndexerMode =
    if (ApplicationManager.getApplication().isInternal) {
      logger.info("It is in dev mode (or dogfood). ${preferred.modeName} RAG will be used.")
      preferred
    } else {
      logger.warn(
        "Embedding RAG is not available now. Instead, ${DEFAULT_MODE.modeName} RAG will be used."
      )
      DEFAULT_MODE
    }
}
