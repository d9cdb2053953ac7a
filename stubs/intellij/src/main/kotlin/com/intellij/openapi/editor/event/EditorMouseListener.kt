// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorMouseListener.
package com.intellij.openapi.editor.event

interface EditorMouseListener : java.util.EventListener {
  fun mouseExited(event: EditorMouseEvent) {}
}
