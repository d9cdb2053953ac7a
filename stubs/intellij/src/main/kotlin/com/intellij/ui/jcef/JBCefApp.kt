// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefApp: this host's embedded browser is JBCefBrowser's plain panel.
package com.intellij.ui.jcef

class JBCefApp private constructor() {
  companion object {
    @JvmStatic
    fun isSupported(): Boolean = true
  }
}
