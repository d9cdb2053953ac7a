package com.android.tools.utp

/** Takes the output of a test task one line at a time; answers whether it consumed the line. */
interface TaskOutputProcessor {
  fun processLine(line: String): Boolean
}
