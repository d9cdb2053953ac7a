/*
 * Recursively hides the caret of each JEditorPane in a Swing component tree and makes those panes
 * unfocusable.
 */
@file:JvmName("AsfpNotificationManagerKt")

package com.android.tools.asfp.project

import java.awt.Component
import java.awt.Container
import javax.swing.JEditorPane

/** Used for disabling remaining carets from [JEditorPane]s in HyperLink notifications. */
private fun disableCaretOfAllEditorPanes(component: Component) {
  when (component) {
    is JEditorPane -> {
      component.caret.isVisible = false
      component.isFocusable = false
    }
    is Container -> {
      // JEditorPane is itself a Container but is matched first, so its own children are never
      // visited; other containers recurse into each child.
      component.components.forEach { disableCaretOfAllEditorPanes(it) }
    }
  }
}
