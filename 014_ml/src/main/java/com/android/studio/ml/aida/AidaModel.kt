package com.android.studio.ml.aida

import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException

/** The maximum number of characters allowed in a single `context_file`. */
const val MAX_CHARS_PER_CONTEXT_FILE = 12_000

/**
 * Converts only the aida.io.grpc exception. Any other throwable becomes a status exception with
 * UNKNOWN.
 */
internal fun Throwable.asStatusRuntimeException(): StatusRuntimeException {
  return (this as? aida.io.grpc.StatusRuntimeException)?.toRpcStatusRuntimeException()
    ?: StatusRuntimeException(Status.UNKNOWN)
}
