package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Statuses travel as their SerialName strings. Adding one means every decoder must know it, since
 * by default an unlisted string fails to decode.
 */
@Serializable
enum class FrameTaskStatus {
    // Dependencies have not been satisfied yet (e.g. missing artifacts required for processing)
    // OR the user has not triggered the processing.
    @SerialName("not_started") NOT_STARTED,
    // Processing in progress (e.g. waiting for sub-agents' answers).
    @SerialName("in_progress") IN_PROGRESS,
    // Process completed successfully.
    @SerialName("success") SUCCESS,
    // Process did not complete successfully or did not produce insights.
    @SerialName("failed") FAILED,
    @SerialName("warning") WARNING,
    // Process disabled by the user.
    @SerialName("disabled") DISABLED,
}
