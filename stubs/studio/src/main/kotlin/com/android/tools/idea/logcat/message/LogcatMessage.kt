// Stand-in for the IDE's LogcatMessage: one logcat entry.
package com.android.tools.idea.logcat.message

data class LogcatMessage(val header: LogcatHeader, val message: String)
