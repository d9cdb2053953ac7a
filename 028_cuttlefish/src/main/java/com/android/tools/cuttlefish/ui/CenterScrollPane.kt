/*
 * Scroll pane around a dialog panel; its preferred size comes from adaptiveScrollPaneSize given
 * this pane and 500.
 */
package com.android.tools.cuttlefish.ui

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBScrollPane
import java.awt.Dimension

private class CenterScrollPane(panel: DialogPanel) : JBScrollPane(panel) {
  override fun getPreferredSize(): Dimension {
    return adaptiveScrollPaneSize(this, 500)
  }
}
