// Stand-in for the IDE's LLM API GenerationConfig: how a model is asked to answer (candidates, streaming, thinking,
// sampling, stop sequences, the use case, web search).
package com.android.tools.idea.studiobot

data class GenerationConfig(
  val candidateCount: Int = 1,
  val stream: Boolean = true,
  val thinkingConfig: ThinkingConfig? = null,
  val useCase: UseCase? = null,
  val cacheable: Boolean = true,
  val useContextSharing: Boolean = true,
  val includeCitations: Boolean = true,
  val stopSequences: List<String> = emptyList(),
  val temperature: Float? = null,
  val maxOutputTokens: Int? = null,
  val backendSpecificConfigData: Map<String, Any>? = null,
  /** Whether the model may search the web for this answer (models whose config supports web search). */
  val enableWebSearch: Boolean = false,
) {
  companion object {
    /** The configuration agents ask with: thoughts included, for the agent use case. */
    fun defaultForAgent() = GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true), useCase = UseCase.AGENT_MODE)
  }
}
