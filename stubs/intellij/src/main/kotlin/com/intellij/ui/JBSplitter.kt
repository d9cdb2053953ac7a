// Stand-in for the IntelliJ Platform's com.intellij.ui.JBSplitter: two components side by side (or one above the
// other), [proportion] of the space to the first.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

open class JBSplitter(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply {
    resizeWeight = proportion.toDouble()
  }

  var firstComponent: JComponent? = null
    set(value) { field = value; value?.minimumSize = java.awt.Dimension(0, 0); split.leftComponent = value }

  @JvmName("putFirstComponent") fun setFirstComponent(component: JComponent?) { firstComponent = component }

  @JvmName("putSecondComponent") fun setSecondComponent(component: JComponent?) { secondComponent = component }

  var secondComponent: JComponent? = null
    set(value) { field = value; value?.minimumSize = java.awt.Dimension(0, 0); split.rightComponent = value }

  init {
    add(split, BorderLayout.CENTER)
    split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) { event ->
      firePropertyChange(com.intellij.openapi.ui.Splitter.PROP_PROPORTION, event.oldValue, event.newValue)
    }
  }

  private var proportionValue = proportion

  /** The share of the space the first component gets. */
  var proportion: Float
    get() {
      val total = (if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.height else split.width) - split.dividerSize
      return if (total > 0 && split.dividerLocation >= 0) (split.dividerLocation.toFloat() / total).coerceIn(0f, 1f) else proportionValue
    }
    set(value) {
      proportionValue = value
      split.resizeWeight = value.toDouble()
      if (splitLength() > 0) split.setDividerLocation(value.toDouble()) else proportionPending = true
    }

  /** Whether the proportion waits for the splitter to have a size. */
  private var proportionPending = true

  private fun splitLength() = if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.height else split.width

  /** The divider's thickness in pixels. */
  var dividerWidth: Int
    get() = split.dividerSize
    set(value) {
      split.dividerSize = value
    }

  /** Whether the divider stops at the components' minimum sizes; this host's never does (it zeroes them). */
  fun setHonorComponentsMinimumSize(honor: Boolean) {}

  /** Whether the user can drag the divider. */
  fun setResizeEnabled(enabled: Boolean) {
    (split.ui as? javax.swing.plaf.basic.BasicSplitPaneUI)?.divider?.isEnabled = enabled
  }

  /** The divider: listeners added to it hear the mouse on the splitter's divider. */
  val divider: com.intellij.openapi.ui.Divider by lazy {
    createDivider().also { divider ->
      (split.ui as? javax.swing.plaf.basic.BasicSplitPaneUI)?.divider?.let { real ->
        real.addMouseListener(object : java.awt.event.MouseAdapter() {
          override fun mouseClicked(e: java.awt.event.MouseEvent) = divider.mouseListeners.forEach { it.mouseClicked(e) }
        })
        divider.addPropertyChangeListener("visible") { real.isVisible = divider.isVisible }
      }
    }
  }

  protected open fun createDivider(): com.intellij.openapi.ui.Divider = com.intellij.openapi.ui.Divider()

  override fun doLayout() {
    super.doLayout()
    // The proportion set before the splitter had a size applies once it has one.
    if (proportionPending && splitLength() > 0) {
      proportionPending = false
      split.setDividerLocation(proportionValue.toDouble())
    }
  }

  /** [proportionKey] names where the IDE keeps the proportion the user set; this host starts at [defaultProportion]. */
  constructor(vertical: Boolean, proportionKey: String, defaultProportion: Float) : this(vertical, defaultProportion)
}
