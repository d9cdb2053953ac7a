// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorMouseMotionListener.
package com.intellij.openapi.editor.event

interface EditorMouseMotionListener : java.util.EventListener {
  fun mouseMoved(e: EditorMouseEvent) {}
}
