package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Execution mode for zone timeline processing: parallel or sequential.
 */
@Serializable
enum class FrameTimelineMode {
    /**
     * Modes are encoded as these lowercase strings, not as the constant names.
     */
    @SerialName("parallel") PARALLEL,
    @SerialName("sequential") SEQUENTIAL,
}
