// Stand-in for the IDE's com.android.tools.idea.progress.StudioLoggerProgressIndicator: logs SDK manager progress.
package com.android.tools.idea.progress

import com.android.repository.api.ProgressIndicator

class StudioLoggerProgressIndicator(private val owner: Class<*>) : ProgressIndicator {
  override fun logError(message: String) = System.err.println("${owner.simpleName}: $message")
}
