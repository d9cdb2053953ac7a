/*
 * Defines the contract for a pluggable agent. run turns a context, model and prompt into a flow of
 * content, and by default uses non-streaming generation with thinking on under the agent-mode use
 * case. The companion object picks the active implementation from the registered extensions.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

interface Agent {
  suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig = RunConfig(),
    generationConfig: GenerationConfig = GenerationConfig(
      stream = false,
      thinkingConfig = ThinkingConfig(true),
      useCase = UseCase.AGENT_MODE
    )
  ): Flow<Content>

  // Whether this agent manages its own prompt history.
  val managesOwnPromptHistory: Boolean
    get() = false

  val isEnabled: Boolean

  companion object {
    val EP_NAME: ExtensionPointName<Agent> =
    ExtensionPointName.create<Agent>("com.google.aiplugin.agent")

    fun getInstance(): Agent? {
      // Returns null if no extension is registered or none is enabled. If several are enabled, the
      // earliest one in the extension list wins.
      return EP_NAME.extensionList.firstOrNull { it.isEnabled }
    }
  }
}
