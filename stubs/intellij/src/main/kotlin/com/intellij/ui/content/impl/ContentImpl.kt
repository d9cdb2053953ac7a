// Stand-in for the IntelliJ Platform's com.intellij.ui.content.impl.ContentImpl.
package com.intellij.ui.content.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

/**
 * Renaming refreshes the owning ContentManagerImpl's tabs, and setting the icon calls every
 * iconListener. dispose disposes only the Disposable given to setDisposer, never the component.
 */
class ContentImpl(override val component: JComponent, displayName: String?, val isLockable: Boolean) :
  com.intellij.openapi.util.UserDataHolderBase(), Content {
  override var displayName: String? = displayName
    set(value) {
      field = value
      (manager as? ContentManagerImpl)?.refresh()
    }

  override var isCloseable: Boolean = true

  override var isPinned: Boolean = false

  override var preferredFocusableComponent: JComponent? = null

  override var icon: javax.swing.Icon? = null
    set(value) {
      field = value
      iconListeners.forEach { it(value) }
    }

  /** Told when the icon changes (e.g. by the window that shows the tab). */
  val iconListeners = java.util.concurrent.CopyOnWriteArrayList<(javax.swing.Icon?) -> Unit>()

  override var manager: ContentManager? = null
    internal set

  private var disposer: Disposable? = null

  override fun setDisposer(disposer: Disposable) {
    this.disposer = disposer
  }

  override fun dispose() {
    disposer?.let { Disposer.dispose(it) }
  }
}
