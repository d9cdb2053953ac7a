/*
 * Each description begins with "The" so it can open a sentence in a message.
 */
package com.android.tools.sherlock.common.perfetto.control

enum class RangePart(internal val description: String) {
    TIME_RANGE("The time range"),
    HIGHLIGHT("The highlight range"),
    AREA("The area"),
    MEMORY_SNAPSHOT("The Vulkan memory snapshot range"),
}
