/*
 * Lists the two heap dump formats a capture can request.
 */
package com.android.tools.profiler.tasks.heapdump

enum class HeapDumpType {
    HPROF,
    PERFETTO
}
