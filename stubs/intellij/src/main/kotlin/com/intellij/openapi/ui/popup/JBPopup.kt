// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopup: a shown-on-demand window holding a component.
package com.intellij.openapi.ui.popup

import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent

interface JBPopup : com.intellij.openapi.Disposable {
  /** Shows the popup at [point], kept on the screen (it opens above a point near the screen's bottom). */
  fun show(point: com.intellij.ui.awt.RelativePoint)

  fun showUnderneathOf(component: Component)

  fun showInFocusCenter()

  fun showCenteredInCurrentWindow(@Suppress("UNUSED_PARAMETER") project: com.intellij.openapi.project.Project) = showInFocusCenter()

  fun closeOk(e: InputEvent?)

  fun cancel()

  /** Moves the shown popup so that its top-left corner is at [screenPoint]. */
  fun setLocation(screenPoint: Point)

  /** Fits the shown popup's [width] and/or [height] to its content's preferred size. */
  fun pack(width: Boolean, height: Boolean)

  val isVisible: Boolean

  override fun dispose() = cancel()
}
