// Stand-in for the IntelliJ Platform's com.intellij.ui.content.Content.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** A tab of a tool window. */
interface Content : Disposable, com.intellij.openapi.util.UserDataHolder {
  val component: JComponent

  var displayName: String?

  var isCloseable: Boolean

  /** A pinned tab is kept when a later run reuses the window. */
  var isPinned: Boolean

  var preferredFocusableComponent: JComponent?

  /** The tab's icon. */
  var icon: javax.swing.Icon?

  val manager: ContentManager?

  /** Disposed when the content is. */
  fun setDisposer(disposer: Disposable)
}
