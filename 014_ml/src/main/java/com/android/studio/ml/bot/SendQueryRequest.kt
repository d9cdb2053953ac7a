/*
 * Bundles one query for sending: the prompt, its display text, attachments, optional generation
 * config and a markdown flag; the timestamp defaults to creation time.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt

data class SendQueryRequest(
  val prompt: Prompt,
  val displayText: String,
  val timestamp: Long = System.currentTimeMillis(),
  val attachments: List<Attachment> = emptyList(),
  val config: GenerationConfig? = null,
  val isMarkdown: Boolean = false,
)
