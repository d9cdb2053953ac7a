// Stand-in for the IDE's ShellCommandUiDumpProvider: `uiautomator dump` over adb, the NAF nodes' bounds read from the XML.
package com.android.tools.idea.ui.uidump

import com.android.adblib.AdbDeviceServices
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.intellij.openapi.project.Project

/**
 * Runs uiautomator dump over adb and returns its XML with each NAF node's bounds and short class
 * name, or the shell's error.
 */
class ShellCommandUiDumpProvider {
  suspend fun uiDump(project: Project, serialNumber: String): UiDump {
    val file = "/data/local/tmp/window_dump.xml"
    val output = AdbDeviceServices().shellAsText(DeviceSelector.fromSerialNumber(serialNumber), "uiautomator dump $file >/dev/null && cat $file")
    if (output.exitCode != 0) return UiDump("", emptyList(), (output.stderr + output.stdout).trim().ifEmpty { "uiautomator dump failed" })
    val xml = output.stdout
    val regions = NODE.findAll(xml).map { it.value }.filter { NAF.containsMatchIn(it) }.mapNotNull { node ->
      val (x0, y0, x1, y1) = BOUNDS.find(node)?.destructured ?: return@mapNotNull null
      val name = CLASS.find(node)?.groupValues?.get(1)?.substringAfterLast('.') ?: "NAF"
      Region(name, x0.toInt(), y0.toInt(), x1.toInt(), y1.toInt())
    }.toList()
    return UiDump(xml, regions, "")
  }

  private companion object {
    val NODE = Regex("<node\\b[^>]*>")
    val NAF = Regex("\\bNAF=\"true\"")
    val BOUNDS = Regex("bounds=\"\\[(\\d+),(\\d+)]\\[(\\d+),(\\d+)]\"")
    val CLASS = Regex("\\bclass=\"([^\"]*)\"")
  }
}
