// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLoadingPanel: a panel that can show "loading" over
// its content.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout
import javax.swing.SwingConstants

/**
 * Components added with constraints go into an inner panel. startLoading hides that panel behind a
 * plain text label, whereas the platform's panel paints an animated overlay over still-visible
 * content; the parent Disposable is ignored.
 */
class JBLoadingPanel(layout: LayoutManager?, parent: Disposable) : JPanel(BorderLayout()) {
  private val loadingLabel = JLabel("Loading...", SwingConstants.CENTER).apply { isVisible = false; name = "loadingLabel" }
  private val contentPanel = JPanel(layout ?: BorderLayout()).apply { isOpaque = false }

  val isLoading: Boolean
    get() = loadingLabel.isVisible

  init {
    val stack = JPanel().apply { this.layout = OverlayLayout(this); isOpaque = false }
    stack.add(loadingLabel)
    stack.add(contentPanel)
    super.add(stack, BorderLayout.CENTER)
  }

  override fun add(comp: java.awt.Component, constraints: Any?) = contentPanel.add(comp, constraints)

  /** The text shown while loading. */
  var loadingText: String?
    @JvmName("loadingTextValue") get() = loadingLabel.text
    @JvmName("assignLoadingText") set(value) {
      loadingLabel.text = value
    }

  fun setLoadingText(text: String) {
    loadingLabel.text = text
  }

  fun startLoading() {
    loadingLabel.isVisible = true
    contentPanel.isVisible = false
  }

  fun stopLoading() {
    loadingLabel.isVisible = false
    contentPanel.isVisible = true
  }
}
