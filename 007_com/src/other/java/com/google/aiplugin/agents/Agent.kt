/*
 * Agents register through an extension point; the companion picks one that reports enabled, and
 * its run sends a prompt to a model with optional tools and run limits, streaming content back.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

interface Agent {

  fun isEnabled(): Boolean

  suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    tools: Set<Tool<*>> = emptySet(),
    runConfig: RunConfig = RunConfig(),
  ): Flow<Content>

  companion object {
    val EP_NAME: ExtensionPointName<Agent> = ExtensionPointName.create("com.google.aiplugin.agent")

    // Extension order decides which enabled agent wins; null when none is enabled.
    fun getInstance(): Agent? = EP_NAME.extensionList.firstOrNull { it.isEnabled() }
  }
}
