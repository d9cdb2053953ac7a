package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Model

/** A chat model chosen in the model picker: its [modelId] and the [model] that answers. */
data class ModelInfo(val modelId: ModelId, val model: Model) {
  val id: ModelId
    get() = modelId
}
