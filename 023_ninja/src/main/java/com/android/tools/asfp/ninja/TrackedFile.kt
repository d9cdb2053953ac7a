/*
 * Holds a file's path, its size in bytes and its modification time in milliseconds.
 */
package com.android.tools.asfp.ninja

data class TrackedFile(
    val path: String,
    val sizeBytes: Long,
    val mtimeMillis: Long,
)
