package com.google.studiobot.agentsdk.trajectory

/**
 * Base class for steps that can be removed from the model context.
 *
 * Use this for steps where the information is either transient or summarized elsewhere (e.g., a
 * verbose tool output that has no long-term value, or a model response that is no longer relevant).
 */
abstract class CompressibleStep : Step {

  /** Backing mutable property for [isSentToModel]. */
  private var _isSentToModel = true

  /** Opts the step out of being sent to the model. */
  internal fun optOutFromModel() {
    // This is one-way: nothing in this class sets the flag back to true.
    _isSentToModel = false
  }

  /**
   * Defaults to true and becomes false for good once optOutFromModel is called.
   */
  override val isSentToModel: Boolean
    get() = _isSentToModel

  /** Steps are instantly completed. */
  override val status: StepStatus
    get() = StepStatus.DONE
}
