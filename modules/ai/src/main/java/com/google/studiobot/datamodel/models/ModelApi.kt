package com.google.studiobot.datamodel.models

import kotlinx.coroutines.flow.Flow

/** A language model as the agent SDK talks to it: a request of chat messages and functions, answered in pieces. */
interface ModelApi {
  fun config(): ModelConfig

  /** The answer to [request], as it streams in. */
  fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse>
}
