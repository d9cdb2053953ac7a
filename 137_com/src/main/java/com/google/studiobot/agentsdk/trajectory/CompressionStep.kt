package com.google.studiobot.agentsdk.trajectory

/**
 * Represents a summary of multiple steps from the trajectory.
 *
 * A [CompressionStep] is added to the trajectory to replace a sequence of older steps. It contains
 * a summary of the key information from those steps to keep the context concise.
 */
interface CompressionStep : TextBaseStep {
  /** The summary that stands for the older steps. */
  val summary: String get() = text

  /** How many of the steps before this one are still sent to the model with it. */
  val delta: Int get() = 0
}
