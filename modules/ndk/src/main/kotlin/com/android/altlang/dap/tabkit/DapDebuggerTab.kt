package com.android.altlang.dap.tabkit

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent

/** Adds a DAP add-on's tab to a session's Debug window. */
object DapDebuggerTab {
  /** Adds [component] as the tab [contentId], titled [title], focusing [toFocus] when shown; the tab cannot be closed. */
  fun register(ui: RunnerLayoutUi, contentId: String, title: String, icon: Icon?, component: JComponent, toFocus: JComponent?): Content =
    ui.createContent(contentId, component, title, icon, toFocus).also {
      it.isCloseable = false
      ui.addContent(it)
    }
}
