// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.VisibleAreaListener.
package com.intellij.openapi.editor.event

fun interface VisibleAreaListener : java.util.EventListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}
