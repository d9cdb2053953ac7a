package com.android.studio.ml.metrics

import com.google.common.cache.CacheBuilder

object ModelRegistry {
  private val modelCache = CacheBuilder.newBuilder().maximumSize(100).build<String, KnownModel>()

  fun bestMatchingModel(modelId: String): KnownModel {
    // Cached under the raw ID but matched lowercased, so IDs differing only in case are separate
    // entries.
    return modelCache.get(modelId) { findModel(modelId.lowercase()) }
  }

  private fun findModel(id: String): KnownModel {
    val slashCount = id.count { it == '/' }
    // For "a/b/c", try "b/c" first; if its author is unknown, retry "a/b".
    if (slashCount > 1) {
      val rightSubmodel = findModel(id.substringAfter("/"))
      if (rightSubmodel.author != KnownModelAuthors.Unknown) {
        // Assuming it really belongs to this author.
        return rightSubmodel
      }
      // Otherwise it's ambiguous and probably belongs to a custom subdirectory.
      return findModel(id.substringBeforeLast("/"))
    }

    // Try full ID
    KnownModel.knownModels().firstOrNull { model -> model.fullId == id || model.modelId == id }?.let {
      return it
    }

    // Try matching using model ID.
    KnownModel.knownModels()
      .filter { model -> id.startsWith(model.fullId) || id.startsWith(model.modelId) }
      .maxByOrNull { it.modelId.length }
      ?.let {
        // Among prefix matches, the longest modelId wins, picking the most specific model.
        return it
      }

    // Guess from author
    val authorId = id.substringBefore("/", "")
    // An ID without a slash gives an empty author and skips this guess.
    if (authorId.isNotBlank()) {
      KnownModelAuthors.entries.firstOrNull { author -> author.id == authorId }?.let { author ->
        return author.authorUnknownModel()
      }
    }

    // IDK.
    return KnownModel.Unknown_Unknown
  }
}
