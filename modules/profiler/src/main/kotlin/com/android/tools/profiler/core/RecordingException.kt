package com.android.tools.profiler.core

/** A recording that failed for a known [reason]. */
class RecordingException(val reason: FailureReason, message: String, cause: Throwable? = null) : Exception(message, cause)
