// Stand-in for the IDE's com.android.tools.idea.profilers.AndroidProfilerToolWindow: a plain panel naming the process it
// is asked to profile, the latest started one of that name on that device that the filter accepts, or that none has
// started yet.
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
    val device = profilers?.devices?.firstOrNull { getDeviceDisplayName(it.manufacturer, it.model, it.serial) == info.deviceName }
    val process = device?.let { profilers?.getProcesses(it) }.orEmpty()
      .filter { it.name == info.processName && info.processFilter(it) }.maxByOrNull { it.startTimestampNs }
    label.text = if (process == null) "Profiler: ${info.processName} on ${info.deviceName}: no process has started yet"
                 else "Profiler: ${info.processName} (pid ${process.pid}) on ${info.deviceName}"
  }

  companion object {
    @JvmStatic
    fun getDeviceDisplayName(manufacturer: String, model: String, serial: String): String =
      listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { serial }
  }
}
