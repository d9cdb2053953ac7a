/*
 * Bundles the settings for one heap dump capture; the init block rejects a zero or negative
 * timeout.
 */
package com.android.tools.profiler.tasks.heapdump

import java.io.File
import java.time.Duration

data class HeapDumpCaptureOptions(
    val target: CaptureTarget,
    val destinationFile: File,
    val runGcBeforeDump: Boolean = false,
    val timeout: Duration = Duration.ofSeconds(DEFAULT_TIMEOUT_SEC),
    val type: HeapDumpType = HeapDumpType.HPROF
) {
    companion object {
        const val DEFAULT_TIMEOUT_SEC = 60L
    }

    init {
        require(!timeout.isNegative && !timeout.isZero) { "Timeout must be positive: $timeout" }
        // runGcBeforeDump = true combined with PERFETTO fails here, while false passes with either
        // type.
        require(!runGcBeforeDump || type == HeapDumpType.HPROF) {
            "Garbage collection before the dump is only supported for HPROF heap dumps"
        }
    }
}
