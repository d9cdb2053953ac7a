package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.models.ToolFunction

/**
 * An internal step that holds the list of available functions.
 *
 * A [FunctionStepImpl] is used to provide the model with a list of functions it can call. It is
 * not shown in the timeline.
 */
internal class FunctionStepImpl(val functions: List<ToolFunction>) : BaseStep(), InputStep {
  /**
   * The functions list is fixed at construction, so offering a different set needs a new step.
   */
  override val type: StepType
    get() = StepType.FUNCTIONS

  /** This step is not shown in the UI timeline. */
  override val isShownInTimeline: Boolean
    get() = false
}
