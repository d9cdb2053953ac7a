package com.android.tools.sherlock.common.system.views.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * A base class for views that can contain [content], i.e. the sub-view.
 *
 * Content that is [Disposable] is registered as a child of this view and is disposed when the
 * view is disposed.
 */
abstract class ParentView(layout: LayoutManager) : JBPanel<ParentView>(layout), Disposable {

  /**
   * Sets the content of this view and registers the content as a child of this view.
   */
  fun setContent(content: JComponent) {
    // Content must be set on the event dispatch thread.
    application.assertIsDispatchThread()
    // Once this view is disposed, content is still set but not registered, so nothing disposes it
    // along with this view.
    if (!Disposer.isDisposed(this) && content is Disposable) {
      Disposer.register(this, content)
    }
    doSetContent(content)
  }

  abstract fun doSetContent(content: JComponent)
}
