// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.FailureResultImpl.
package com.intellij.build.events.impl

import com.intellij.build.events.Failure
import com.intellij.build.events.FailureResult

class FailureResultImpl(override val failures: List<Failure>) : FailureResult {
  constructor() : this(emptyList())

  /**
   * Only the message is kept; the platform's failure also holds the Throwable itself.
   */
  constructor(error: Throwable) : this(listOf(FailureImpl(error.message ?: error.toString(), null)))
}
