package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

/**
 * A scroll state whose position can animate smoothly towards a target destination.
 *
 * @param T the position type, e.g. time span or scroll offset
 */
interface SmoothScrollState<T> {
  /** The current position of the scroll state. */
  val position: T

  /** The destination of the scroll state. */
  val destination: T

  /**
   * Scrolls to [target] smoothly from [position].
   *
   * @param target The target position to scroll to.
   * @param onEnd A callback invoked when the scroll ends.
   */
  fun scrollToSmooth(target: T, onEnd: (changed: Boolean) -> Unit = {})

  /** Stops any active smooth scroll. */
  fun stopSmooth()
}
