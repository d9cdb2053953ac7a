package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** Gives the prompt an agent's conversation starts from: its system instructions. */
fun interface PromptProvider {
  fun prompt(context: InvocationContext): Prompt
}
