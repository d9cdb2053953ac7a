package com.android.studio.ml.templates.modelproviders.client

import com.android.tools.idea.studiobot.ModelConfig

/** A chat model provider that lists the models a server on this machine serves, at its [port]. */
interface LocalModelFetcher {
  suspend fun fetchModelsFromBackend(port: Int): List<ModelConfig>
}
