package com.android.tools.sherlock.common.perfetto.control

/**
 * Hint about the expected timestamp units.
 */
private const val TIMESTAMPS_HINT = "Timestamps must be absolute trace processor nanoseconds, as in slice.ts."
