// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollType: how far an editor scrolls to show a
// place (this host brings it into view, in the middle for CENTER).
package com.intellij.openapi.editor

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
