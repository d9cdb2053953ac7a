package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category of a GPU render stage.
 */
@Serializable
enum class FrameRenderStageType {
    /** A render pass stage. */
    @SerialName("render_pass")
    RENDER_PASS,

    /** A copy stage. */
    @SerialName("copy")
    COPY,

    /** A compute stage. */
    @SerialName("compute")
    COMPUTE,

    /** A stage whose type could not be determined. */
    @SerialName("unknown")
    UNKNOWN,
}
