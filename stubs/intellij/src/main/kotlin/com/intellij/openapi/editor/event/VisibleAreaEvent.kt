// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.VisibleAreaEvent: an editor's view moved.
package com.intellij.openapi.editor.event

class VisibleAreaEvent(val editor: com.intellij.openapi.editor.Editor)
