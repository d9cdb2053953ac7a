package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter

/** Reports that the query box's attach button was clicked. */
internal fun MetricsReporter.logAttachButtonClicked() =
  logChatBotEvent(ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.IMAGE_ATTACHMENT_CLICKED))
