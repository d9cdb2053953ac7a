/*
 * Bundles one request to an Agent: its display text, optional attachments, prompt, session topic,
 * generation config and markdown flag, with a timestamp that defaults to the wall-clock
 * milliseconds at construction.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent

data class AgentRequest(
  val agent: Agent,
  val displayText: String,
  val timestamp: Long = System.currentTimeMillis(),
  val attachments: List<Blob> = emptyList(),
  val initialPrompt: Prompt? = null,
  val sessionTopic: String? = null,
  val config: GenerationConfig? = null,
  val isMarkdown: Boolean = false,
)
