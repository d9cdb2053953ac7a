package com.android.tools.asfp.ninja

/**
 * Represents a contiguous portion of a top-level ninja file that can be parsed independently.
 *
 * @param start   The start offset of the chunk (inclusive)
 * @param end     The end offset of the chunk (exclusive)
 */
internal data class ChunkRange(val start: Long, val end: Long) {
    /**
     * Because end is exclusive, no adjustment is needed: start 100 and end 250 give a size of 150.
     */
    val size: Long get() = end - start
}
