package com.android.tools.sherlock.common.system.views.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * A parent view with a [JComponent] that can be replaced on demand.
 */
abstract class ParentView(layout: LayoutManager) :
  JBPanel<ParentView>(layout), Disposable {

  /**
   * Disposable content is tied to this view's lifetime, unless the view is already disposed.
   */
  fun setContent(content: JComponent) {
    application.assertIsDispatchThread()
    if (!Disposer.isDisposed(this) && content is Disposable) {
      Disposer.register(this, content)
    }
    doSetContent(content)
  }

  abstract fun doSetContent(content: JComponent)
}
