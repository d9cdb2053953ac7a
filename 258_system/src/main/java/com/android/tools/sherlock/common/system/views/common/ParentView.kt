package com.android.tools.sherlock.common.system.views.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * Parent view is a panel hosting the current content of generic views (e.g. loading views, error
 * views, main content views).
 */
abstract class ParentView(layout: LayoutManager) : JBPanel<ParentView>(layout), Disposable {

  fun setContent(content: JComponent) {
    // Throws when called off the dispatch thread, which is why callers wrap it in invokeLater.
    application.assertIsDispatchThread()

    // Content is tied to this panel's disposal unless the panel is already disposed.
    if (!Disposer.isDisposed(this) && content is Disposable) {
      Disposer.register(this, content)
    }

    doSetContent(content)
  }

  abstract fun doSetContent(content: JComponent)
}
