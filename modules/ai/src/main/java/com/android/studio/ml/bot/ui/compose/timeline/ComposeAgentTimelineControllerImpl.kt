package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.project.Project

/** The project's timeline controller of the Agent mode (project service [ComposeAgentTimelineController]). */
class ComposeAgentTimelineControllerImpl(project: Project) :
  ComposeTimelineControllerImpl(project, ResponseMode.Agent), ComposeAgentTimelineController
