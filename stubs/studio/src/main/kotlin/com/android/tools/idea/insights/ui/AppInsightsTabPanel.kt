// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.AppInsightsTabPanel: the panel of one
// insights tab, showing one component at a time.
package com.android.tools.idea.insights.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class AppInsightsTabPanel : JPanel(BorderLayout()), Disposable {
  var shownComponent: JComponent? = null
    private set

  fun setComponent(component: JComponent) {
    shownComponent?.let { old -> if (old is Disposable) Disposer.dispose(old) }
    removeAll()
    add(component, BorderLayout.CENTER)
    shownComponent = component
    if (component is Disposable) Disposer.register(this, component)
    revalidate()
    repaint()
  }

  override fun dispose() {}
}
