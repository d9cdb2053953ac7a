package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.GenerationConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * A user query for the tool window to send as if typed, showing [displayText]; the tool window completes
 * [deferredJob] with the job that answers it.
 */
data class SendUserQueryRequest(
  val query: String,
  val displayText: String = query,
  val config: GenerationConfig? = null,
  val attachments: List<Attachment> = emptyList(),
  val deferredJob: CompletableDeferred<Job> = CompletableDeferred(),
)
