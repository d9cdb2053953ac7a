// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.RunContentManager: a project's Run and Debug window
// tabs, by executor (this host keeps them in a list and shows each in a window of its own).
package com.intellij.execution.ui

import com.intellij.execution.Executor
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class RunContentManager(private val project: Project) {
  private val tabs = CopyOnWriteArrayList<Pair<Executor, RunContentDescriptor>>()

  /** Shows [descriptor] as a tab of [executor]'s window. */
  fun showRunContent(executor: Executor, descriptor: RunContentDescriptor) {
    tabs += executor to descriptor
    val component = descriptor.component ?: return
    if (java.awt.GraphicsEnvironment.isHeadless()) return
    javax.swing.SwingUtilities.invokeLater {
      val frame = javax.swing.JFrame("${executor.actionName}: ${descriptor.displayName}")
      frame.contentPane.add(component)
      frame.setSize(800, 500)
      frame.addWindowListener(object : java.awt.event.WindowAdapter() {
        override fun windowClosed(e: java.awt.event.WindowEvent) = com.intellij.openapi.util.Disposer.dispose(descriptor)
      })
      frame.defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
      frame.isVisible = true
      descriptor.attachedContent = frame
    }
  }

  /** Every tab's descriptor, of every executor. */
  val allDescriptors: List<RunContentDescriptor>
    get() = tabs.map { it.second }

  fun findContentDescriptor(executor: Executor, handler: ProcessHandler): RunContentDescriptor? =
    tabs.firstOrNull { (tabExecutor, descriptor) -> tabExecutor == executor && descriptor.processHandler == handler }?.second

  /** Brings the tab of [handler] to the front. */
  fun toFrontRunContent(executor: Executor, handler: ProcessHandler) {
    (findContentDescriptor(executor, handler)?.attachedContent as? java.awt.Window)?.toFront()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunContentManager = project.getService(RunContentManager::class.java)
  }
}
