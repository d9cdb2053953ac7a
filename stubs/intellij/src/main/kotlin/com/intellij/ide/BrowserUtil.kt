// Stand-in for the IntelliJ Platform's com.intellij.ide.BrowserUtil: opens a link with the desktop's browser (the IDE log names it).
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    com.intellij.openapi.diagnostic.Logger.getInstance(BrowserUtil::class.java).info("Opening $url in the browser")
    if (Desktop.isDesktopSupported()) runCatching { Desktop.getDesktop().browse(URI(url)) }
  }

  @JvmStatic
  fun open(url: String) = browse(url)

  @JvmStatic
  fun browse(url: String, @Suppress("UNUSED_PARAMETER") project: com.intellij.openapi.project.Project?) = browse(url)
}
