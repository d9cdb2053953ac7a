// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.CaretEvent: a caret of [editor] moved.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

class CaretEvent(val editor: Editor, val caret: Caret?)
