// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.InlayProperties: where an inlay is placed.
package com.intellij.openapi.editor

class InlayProperties {
  var isShownAbove = false
    private set
  var isShownWhenFolded = false
    private set

  fun showAbove(value: Boolean) = apply { isShownAbove = value }

  fun showWhenFolded(value: Boolean) = apply { isShownWhenFolded = value }
}
