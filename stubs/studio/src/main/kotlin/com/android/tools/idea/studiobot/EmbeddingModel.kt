// Stand-in for the IDE's LLM API EmbeddingModel: a model that computes embedding vectors for texts.
package com.android.tools.idea.studiobot

interface EmbeddingModel {
  /** How many characters of a file are read for its embedding. */
  val maxLengthToRead: Int

  /** How many requests one batch call should hold. */
  val recommendedBatchSize: Int

  suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding

  /** The embeddings of [requests], in their order. */
  suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding>
}
