// Stand-in for the IDE's LogcatHeader: who logged a message and when.
package com.android.tools.idea.logcat.message

import java.time.Instant

data class LogcatHeader(val logLevel: String, val pid: Int, val tid: Int, val applicationId: String, val tag: String, val timestamp: Instant)
