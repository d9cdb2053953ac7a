package com.google.aiplugin.rag.internal

/** The kind of code index the agent's search tool uses, by its name in the `gemini.rag.index` property. */
enum class IndexerMode(val modeName: String) {
  BM25("bm25"),
  EMBEDDING("embedding"),
  NONE("none"),
}
