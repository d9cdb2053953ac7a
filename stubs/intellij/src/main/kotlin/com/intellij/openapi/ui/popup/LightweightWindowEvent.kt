// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.LightweightWindowEvent: a popup opened or closed.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent(val balloon: Balloon, val isOk: Boolean = false)
