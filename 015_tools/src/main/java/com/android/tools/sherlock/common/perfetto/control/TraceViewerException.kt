package com.android.tools.sherlock.common.perfetto.control

/**
 * Thrown by TraceViewer control operations.
 *
 * @param message The human-readable error message.
 * @param cause The underlying cause, if any.
 */
class TraceViewerException(message: String, cause: Throwable? = null) : Exception(message, cause)
