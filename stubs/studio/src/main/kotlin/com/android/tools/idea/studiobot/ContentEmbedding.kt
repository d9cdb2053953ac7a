// Stand-in for the IDE's LLM API ContentEmbedding: the embedding vector a model computed for a content.
package com.android.tools.idea.studiobot

data class ContentEmbedding(val values: List<Float>)
