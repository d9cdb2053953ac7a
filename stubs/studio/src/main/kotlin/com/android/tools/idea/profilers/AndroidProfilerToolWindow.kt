// Stand-in for the IDE's com.android.tools.idea.profilers.AndroidProfilerToolWindow: a plain panel naming the process it
// is asked to profile; the profilers see no device (the transport to devices is a host part).
package com.android.tools.idea.profilers

import com.android.tools.profilers.StudioProfilers
import com.intellij.openapi.project.Project
import javax.swing.JLabel
import javax.swing.JPanel

class AndroidProfilerToolWindow(private val window: ToolWindowWrapper, private val project: Project) {
  private val label = JLabel("Profiler: no process")

  val profilersPanel: JPanel = JPanel().apply { add(label) }

  val profilers: StudioProfilers? = StudioProfilers()

  var preferredProcess: PreferredProcessInfo? = null
    private set

  fun profile(info: PreferredProcessInfo) {
    preferredProcess = info
    label.text = "Profiler: ${info.processName} on ${info.deviceName}"
  }

  companion object {
    @JvmStatic
    fun getDeviceDisplayName(manufacturer: String, model: String, serial: String): String =
      listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { serial }
  }
}
