/*
 * Wraps the controller as a suspend function over a request and forwards only the request's query
 * and config to sendConfiguredChatQuery.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.SendUserQueryRequest

internal class SendConfiguredChatQuery(private val controller: ComposeTimelineControllerImpl) : suspend (SendUserQueryRequest) -> Unit {
  override suspend operator fun invoke(request: SendUserQueryRequest) {
    controller.sendConfiguredChatQuery(request.query, request.config)
  }
}
