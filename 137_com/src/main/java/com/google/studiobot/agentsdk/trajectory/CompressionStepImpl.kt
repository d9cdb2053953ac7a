package com.google.studiobot.agentsdk.trajectory

/** Implementation of [CompressionStep] that holds a summary of a trajectory task. */
internal class CompressionStepImpl(override val text: String) :
  BaseStep(), InputStep, CompressionStep {

  /** Returns [StepType.COMPRESSION]. */
  override val type: StepType
    get() = StepType.COMPRESSION

  /** This step is never shown in the UI timeline. */
  override val isShownInTimeline: Boolean
    get() = false

  /**
   * The output embeds the whole summary text, so large summaries give equally large log lines.
   */
  override fun toString() = "CompressionStep($text)"
}
