// Stand-in for the IntelliJ Platform's com.intellij.util.ModalityUiUtil: runs a task on the event thread.
package com.intellij.util

import com.intellij.openapi.application.ModalityState
import javax.swing.SwingUtilities

object ModalityUiUtil {
  /** Runs [runnable] at once on the event thread, or later from another thread. */
  @JvmStatic
  fun invokeLaterIfNeeded(modalityState: ModalityState, runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  }
}
