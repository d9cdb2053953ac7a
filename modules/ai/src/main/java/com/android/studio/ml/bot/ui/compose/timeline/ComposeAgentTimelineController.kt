package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's timeline controller of the Agent mode (ResponseMode.Agent), a project service. */
interface ComposeAgentTimelineController : ComposeTimelineController {
  companion object {
    fun getInstance(project: Project): ComposeAgentTimelineController = project.service<ComposeAgentTimelineController>()
  }
}
