package com.android.studio.ml.backends.local

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** Chat with a model that a local server hosts: the reply to [prompt], streamed in pieces. */
interface ChatApi {
  fun generateContent(modelId: String, prompt: Prompt, config: GenerationConfig): Flow<Content>

  /** Whether [function] is offered to the model as a tool; a backend may leave out the ones it cannot use. */
  fun isToolEssential(function: Prompt.Function): Boolean = true
}
