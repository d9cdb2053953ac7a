// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProcessCanceledException.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

class ProcessCanceledException() : CancellationException() {
  constructor(cause: Throwable?) : this() {
    initCause(cause)
  }
}
