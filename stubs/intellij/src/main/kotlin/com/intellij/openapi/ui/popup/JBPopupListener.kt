// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopupListener.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}

  fun onClosed(event: LightweightWindowEvent) {}
}
