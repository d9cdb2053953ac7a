package com.google.aiplugin.rag.embedding

/** An embedding vector's values. */
data class EmbeddingVector(val values: List<Float>)

/** The embedding of one file, keyed by its virtual file id; null for a file with nothing to embed. */
data class EmbeddingData(val fileId: Int, val embedding: EmbeddingVector?)
