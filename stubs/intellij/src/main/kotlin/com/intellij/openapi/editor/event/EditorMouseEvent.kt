// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorMouseEvent: a mouse event in an editor.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent

class EditorMouseEvent(val editor: Editor, val mouseEvent: MouseEvent)
