package com.google.studiobot.agentsdk.trajectory

/**
 * Status is always DONE through BaseStep, and isSentToModel is fixed to false below.
 */
internal class ErrorStepImpl(override val text: String) : BaseStep(), ErrorStep {
  override val type: StepType
    get() = StepType.ERROR

  /** Errors are not sent to the model. */
  override val isSentToModel: Boolean
    get() = false

  override fun toString() = "ErrorStep($text)"
}
