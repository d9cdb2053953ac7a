package com.google.studiobot.agentsdk.trajectory

/** Base class for steps that are instantly completed. */
abstract class BaseStep : Step {
  /**
   * Always DONE, so subclasses never pass through PENDING or RUNNING.
   */
  override val status: StepStatus
    get() = StepStatus.DONE
}
