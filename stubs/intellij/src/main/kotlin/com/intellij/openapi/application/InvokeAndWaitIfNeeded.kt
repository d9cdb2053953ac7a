// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.invokeAndWaitIfNeeded.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

/** Runs [action] on the UI thread and waits for its result (at once when called there). */
fun <T> invokeAndWaitIfNeeded(action: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return action()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
