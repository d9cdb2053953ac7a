// Stand-in for the IntelliJ Platform's com.intellij.util.ui.launchOnShow: runs a coroutine on the UI thread while the
// component is showing, cancelling it when the component is hidden and starting it again when it shows again.
package com.intellij.util.ui

import com.intellij.openapi.application.EDT
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun JComponent.launchOnShow(debugName: String, block: suspend CoroutineScope.() -> Unit): Job {
  val owner = SupervisorJob()
  var running: Job? = null
  val update = {
    if (isShowing && running?.isActive != true) {
      running = CoroutineScope(owner + Dispatchers.EDT + CoroutineName(debugName)).launch(block = block)
    } else if (!isShowing) {
      running?.cancel()
      running = null
    }
  }
  addHierarchyListener { e -> if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) update() }
  update()
  return owner
}
