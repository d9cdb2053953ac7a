// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.CaretListener.
package com.intellij.openapi.editor.event

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}
