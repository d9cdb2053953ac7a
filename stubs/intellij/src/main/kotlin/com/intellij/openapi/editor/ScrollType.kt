// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollType: how far an editor scrolls to show a
// place (this host only brings it into view).
package com.intellij.openapi.editor

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
