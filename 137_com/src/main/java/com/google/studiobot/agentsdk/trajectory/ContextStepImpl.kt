package com.google.studiobot.agentsdk.trajectory

/** Implementation of [ContextStep] that holds domain-specific contextual information. */
internal class ContextStepImpl(
  override val text: String,
  override val ephemeral: Boolean = false,
) : CompressibleStep(), InputStep, ContextStep {

  /** Returns [StepType.CONTEXT]. */
  override val type: StepType
    get() = StepType.CONTEXT

  /** This step is not shown in the UI timeline. */
  override val isShownInTimeline: Boolean
    get() = false

  /**
   * Including ephemeral lets logs tell apart context steps that have identical text.
   */
  override fun toString() = "ContextStep($text, ephemeral=$ephemeral)"
}
