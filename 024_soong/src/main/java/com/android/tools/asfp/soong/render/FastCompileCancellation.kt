package com.android.tools.asfp.soong.render

/** Cancellation hook so long-running fast-compile work can be interrupted. */
fun interface FastCompileCancellation {
  /** True when work should stop promptly. */
  fun isCancelled(): Boolean

  companion object {
    /**
     * Never cancels; for callers that have no cancellation source.
     */
    @JvmField val NONE: FastCompileCancellation = FastCompileCancellation { false }
  }
}
