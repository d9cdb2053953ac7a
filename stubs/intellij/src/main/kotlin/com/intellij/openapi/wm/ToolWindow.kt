// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindow.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon
import javax.swing.JComponent

/** A tab of the project window holding the contents of its [contentManager]. */
interface ToolWindow {
  val id: String

  val project: Project

  val contentManager: ContentManager

  val component: JComponent

  /** Disposed with the project. */
  val disposable: Disposable

  var title: String?

  var stripeTitle: String

  var isAvailable: Boolean

  val isVisible: Boolean

  /** The stripe button's icon. */
  var icon: Icon?
    get() = null
    set(value) {}

  /** The actions in the tool window's title bar. */
  fun setTitleActions(actions: List<AnAction>) {}

  fun show(runnable: Runnable? = null)

  fun activate(runnable: Runnable?)

  /** Shows the tool window; the focus stays where it is in this host. */
  fun activate(runnable: Runnable?, autoFocusContents: Boolean) = activate(runnable)

  fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) = activate(runnable)

  fun hide(runnable: Runnable? = null)
}
