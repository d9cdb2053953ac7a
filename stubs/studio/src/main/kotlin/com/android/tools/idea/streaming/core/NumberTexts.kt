// Stand-in for the IDE's number-text helpers of com.android.tools.idea.streaming.core.
package com.android.tools.idea.streaming.core

/** "-0.0" and the like, whose digits are all zero, lose their minus sign. */
fun cleanNegativeZero(text: String): String =
  if (text.startsWith("-") && text.none { it in '1'..'9' }) text.substring(1) else text
