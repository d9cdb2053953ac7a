package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.project.Project

/** The project's timeline controller of the Chat mode (project service [ComposeChatTimelineController]). */
class ComposeChatTimelineControllerImpl(project: Project) :
  ComposeTimelineControllerImpl(project, ResponseMode.Chat), ComposeChatTimelineController
