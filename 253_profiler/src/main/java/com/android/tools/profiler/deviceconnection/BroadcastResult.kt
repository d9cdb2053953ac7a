package com.android.tools.profiler.deviceconnection

/**
 * The result of sending a broadcast.
 */
data class BroadcastResult(
    /** The result code of the broadcast. */
    val code: Int,

    /** The data text output, if any. */
    val data: String? = null,
)
