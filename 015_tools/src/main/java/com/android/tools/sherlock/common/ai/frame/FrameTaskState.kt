package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

/**
 * The live execution state of a frame task.
 *
 * @param task The task this entry describes.
 * @param status The current task status.
 * @param message Optional human-readable note (e.g. "no Perfetto session", "report missing
 *   section").
 */
@Serializable
data class FrameTaskState(
    val task: FrameTask,
    val status: FrameTaskStatus,
    val message: String? = null,
)
