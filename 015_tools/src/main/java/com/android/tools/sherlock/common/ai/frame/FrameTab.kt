package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The set of tabs for the frame experience.
@Serializable
enum class FrameTab {
    /**
     * The SerialName strings are the serialized form, so constants can be renamed but these
     * strings must stay fixed.
     */
    @SerialName("performance") PERFORMANCE, // aka Perfetto + Screenshot
    @SerialName("frame_inspector") FRAME_INSPECTOR, // AGI Report
}
