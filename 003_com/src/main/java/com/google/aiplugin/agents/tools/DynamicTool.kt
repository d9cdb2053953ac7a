package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Tool

/** A tool that takes the model's arguments as they come, without an Args class to read them into. */
interface DynamicTool : Tool<Map<String, Any?>> {
  /** This tool as a function offered to the model, with the parameters it reads. */
  fun toPromptFunction(): Prompt.Function
}
