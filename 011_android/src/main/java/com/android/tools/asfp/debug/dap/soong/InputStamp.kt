package com.android.tools.asfp.debug.dap.soong

/** Per-input stamp: path, modification time and size. */
data class InputStamp(
    val path: String,
    val mtimeMs: Long,
    val sizeBytes: Long,
)
