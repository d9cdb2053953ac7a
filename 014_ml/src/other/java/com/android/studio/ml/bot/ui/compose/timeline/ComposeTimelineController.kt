package com.android.studio.ml.bot.ui.compose.timeline

import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Logic controller for the compose timeline and contained responses */
interface ComposeTimelineController {

  /** The latest bot timeline state based on current activities */
  val timelineState: StateFlow<TimelineState>

  /** Returns the current project instance from which the user is interacting */
  val project: Project

  /** Whether it is possible to clear history */
  val canClearHistory: Boolean

  /** Send current user prompt text as query to the backend model */
  fun submitUserQuery()

  /** Send query from an external source, such as compose preview, to the backend model */
  fun submitExternalQuery(prompt: Prompt, displayText: String)

  /** Attach a file to the current user prompt in display area */
  fun attachFile()

  /** Notify the controller that the appearance animation has completed */
  fun appearanceAnimationCompleted()
}
