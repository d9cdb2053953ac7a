package com.android.studio.ml.experimental

/** The Gemini API's embedding models, by their API [id]. */
enum class GeminiEmbeddingModels(val id: String) {
  DEFAULT("gemini-embedding-001"),
}
