package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's timeline controller of the Chat mode (ResponseMode.Chat), a project service. */
interface ComposeChatTimelineController : ComposeTimelineController {
  companion object {
    fun getInstance(project: Project): ComposeChatTimelineController = project.service<ComposeChatTimelineController>()
  }
}
