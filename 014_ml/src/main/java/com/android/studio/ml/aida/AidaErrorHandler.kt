/*
 * Maps a model-call failure to a ModelError. Status exceptions are mapped by their status, and any
 * other throwable becomes a generic error carrying its message; errorSource is not read.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException

class AidaErrorHandler() : ErrorHandler {
  override fun convertExceptionToModelError(
    t: Throwable,
    errorSource: ErrorHandler.ErrorSource,
  ): ModelError =
    if (t is StatusRuntimeException) {
      when (t.status) {
        Status.PERMISSION_DENIED -> ModelError.PermissionDenied
        Status.RESOURCE_EXHAUSTED -> ModelError.ServerSideRateLimit("")
        // A null exception message falls back to the default ClientSideRateLimit constructor
        // instead of passing null through.
        Status.CLIENT_SIDE_RATE_LIMIT ->
          t.message?.let { ModelError.ClientSideRateLimit(message = it) }
            ?: ModelError.ClientSideRateLimit()
        Status.UNAUTHENTICATED -> ModelError.Unauthenticated
        // A timeout becomes a warning with texts from the bundle, while any status not listed
        // becomes a network error named after that status.
        Status.DEADLINE_EXCEEDED ->
          ModelError.Warning(
            title = SmlBundle.message("sml.studiobot.timeline.error.network.timeout.title"),
            message = SmlBundle.message("sml.studiobot.timeline.error.network.timeout.message"),
          )
        else -> ModelError.Network(t.status.name)
      }
    } else {
      ModelError.Generic(t.message)
    }
}
