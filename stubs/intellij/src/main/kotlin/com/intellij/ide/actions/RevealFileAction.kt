// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.RevealFileAction: opens the file's folder with the desktop.
package com.intellij.ide.actions

import java.awt.Desktop
import java.io.File

object RevealFileAction {
  @JvmStatic
  fun openFile(file: File) {
    val dir = if (file.isDirectory) file else file.absoluteFile.parentFile
    if (Desktop.isDesktopSupported()) runCatching { Desktop.getDesktop().open(dir) }
  }
}
