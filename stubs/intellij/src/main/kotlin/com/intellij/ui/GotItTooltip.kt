// Stand-in for the IntelliJ Platform's com.intellij.ui.GotItTooltip: a one-time hint shown as a plain popup under a
// component, closed by a click; each id is shown once per run.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.PopupFactory

class GotItTooltip(private val id: String, private val text: String, @Suppress("UNUSED_PARAMETER") parentDisposable: Disposable) {
  private var position = Balloon.Position.below

  fun withPosition(position: Balloon.Position): GotItTooltip = also { this.position = position }

  /** Shows the hint at the point [pointProvider] gives on [component], unless this id was shown already. */
  fun show(component: JComponent, pointProvider: (Component, Balloon?) -> Point) {
    if (!component.isShowing || !shown.add(id)) return
    val label = JLabel("<html>$text</html>").apply { border = BorderFactory.createEmptyBorder(6, 8, 6, 8); isOpaque = true }
    val at = pointProvider(component, null)
    val screen = component.locationOnScreen
    val popup = PopupFactory.getSharedInstance().getPopup(component, label, screen.x + at.x, screen.y + at.y)
    label.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = popup.hide()
    })
    popup.show()
  }

  companion object {
    private val shown = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    /** Under the middle of the component. */
    val BOTTOM_MIDDLE: (Component, Balloon?) -> Point = { c, _ -> Point(c.width / 2, c.height) }
  }
}
