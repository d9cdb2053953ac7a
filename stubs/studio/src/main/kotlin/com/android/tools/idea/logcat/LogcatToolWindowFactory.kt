// Stand-in for the IDE's Logcat tool window: Refresh reads the log of adb's first device (LogcatService) into a
// Logcat console.
package com.android.tools.idea.logcat

import com.android.adblib.AdbSession
import com.android.sdklib.AndroidApiLevel
import com.android.tools.idea.logcat.service.LogcatService
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.time.Duration
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Each Refresh reads once from the first device adb reports, with fixed API level and duration
 * arguments, and replaces the console's lines. The IDE's Logcat window instead lets the user pick
 * a device and keeps following its log as it grows.
 */
class LogcatToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val console = LogcatConsole(project)
    val status = JLabel("Refresh reads the first device's log")
    val refresh = JButton("Refresh")
    refresh.addActionListener {
      Thread {
        val scope = CoroutineScope(Dispatchers.IO)
        val serial = try {
          AdbSession.fromSettings(scope).apply { awaitFirstPoll(3000) }.connectedDevices.value.firstOrNull()?.deviceInfoFlow?.value?.serialNumber
        } finally { scope.cancel() }
        val messages = serial?.let {
          runCatching { runBlocking { LogcatService.getInstance(project).readLogcat(it, AndroidApiLevel(0, 0), Duration.ZERO).first() } }
        }
        SwingUtilities.invokeLater {
          when {
            messages == null -> status.text = "No device"
            messages.isFailure -> status.text = "Cannot read the log of $serial: ${messages.exceptionOrNull()?.message}"
            else -> {
              console.show(messages.getOrThrow())
              status.text = "${messages.getOrThrow().size} messages of $serial"
            }
          }
        }
      }.start()
    }
    val panel = JPanel(BorderLayout())
    panel.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(refresh); add(status) }, BorderLayout.NORTH)
    panel.add(console.component, BorderLayout.CENTER)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, "", false))
  }
}
