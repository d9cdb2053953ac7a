package com.android.studio.ml.ablue

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider

/** The device interaction agent's system prompt: its role and how it drives the device. */
class DeviceInteractionAgentPromptProvider : PromptProvider {
  override fun prompt(context: InvocationContext): Prompt =
    PromptBuilderImpl(context.project).apply { systemMessage { text(EXECUTE_ACTION_PROMPT, emptyList()) } }.build()
}
