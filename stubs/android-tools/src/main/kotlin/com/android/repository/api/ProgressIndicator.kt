// Stand-in for the SDK repository library's com.android.repository.api.ProgressIndicator.
package com.android.repository.api

interface ProgressIndicator {
  fun logInfo(message: String) {}

  fun logWarning(message: String) {}

  fun logError(message: String) {}
}
