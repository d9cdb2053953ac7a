package com.android.studio.ml.util

/** The text cut to at most [maxLength] characters, an ellipsis ending a cut text. */
fun String.truncate(maxLength: Int): String = if (length <= maxLength) this else take((maxLength - 1).coerceAtLeast(0)) + "\u2026"
