package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Holds the base durations and provides aggregated statistics.
 * Used to convert the durations in different formats and maintain the useful stats.
 */
data class DurationStatistics(
    val durations: MutableList<Duration> = mutableListOf(),
    val selfDurations: MutableList<Duration> = mutableListOf(),
) {
    /** Safely convert a [Duration] to its [Double] value in milliseconds, accounting for [Duration.INFINITE]. */
    private fun Duration.toSafeMillis(): Double =
        if (this == Duration.INFINITE) Double.POSITIVE_INFINITY else this.inWholeNanoseconds / 1e6

    /** The sum of wall-clock root durations across all slice tree roots in the table. */
    private val totalDuration: Duration get() = durations.fold(Duration.ZERO) { acc, d -> acc + d }

    /** Total of wall-clock root durations across tree roots in a table (in ms). */
    val totalDurationMs: Double get() = totalDuration.toSafeMillis()

    /** Total of aggregated self-durations across tree roots in a table (in ms). */
    val totalSelfDurationMs: Double get() = selfDurations.fold(Duration.ZERO) { acc, d -> acc + d }.toSafeMillis()

    /** Average wall-clock duration across all occurrences of the table row(s). */
    private val avgDuration: Duration
        get() = if (occurrences == 0) Duration.ZERO else {
            // occurrences counts only durations; selfDurations do not affect the average and may
            // hold a different number of entries.
            val total = totalDuration
            // INFINITE would otherwise give Long.MAX_VALUE nanoseconds and a huge finite average.
            // Example: 2 ms and 4 ms give 6,000,000 ns / 2 = 3,000,000 ns, so avgDurationMs is
            // 3.0.
            if (total == Duration.INFINITE) Duration.INFINITE else total.inWholeNanoseconds.toDouble().div(occurrences).toDuration(DurationUnit.NANOSECONDS)
        }

    /** Average wall-clock duration across all occurrences of the table row(s) (in ms). */
    val avgDurationMs: Double get() = avgDuration.toSafeMillis()

    /** How many times the slice appears in the trace. */
    val occurrences: Int get() = durations.size
}
