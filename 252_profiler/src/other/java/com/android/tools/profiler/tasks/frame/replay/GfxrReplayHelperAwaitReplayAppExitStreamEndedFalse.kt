package com.android.tools.profiler.tasks.frame.replay

/** Maps every emitted value to false. */
private suspend fun streamEndedFalse(value: Boolean): Boolean = false
