package com.android.tools.sherlock.common.system.views.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * A parent view with a [JComponent] that can be replaced on demand.
 */
abstract class ParentView(layout: LayoutManager) :
  JBPanel<ParentView>(layout), Disposable {

  /**
   * Disposable content is tied to this view's lifetime only when the view already has a root;
   * content set while the view is detached is not registered.
   */
  fun setContent(content: JComponent) {
    application.assertIsDispatchThread()
    if (SwingUtilities.getRoot(this) != null && content is Disposable) {
      Disposer.register(this, content)
    }
    doSetContent(content)
  }

  abstract fun doSetContent(content: JComponent)
}
