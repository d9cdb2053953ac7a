// Stand-in for the IntelliJ Platform's com.intellij.ui.awt.RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  /** Where [event] happened, in its component. */
  constructor(event: java.awt.event.MouseEvent) : this(event.component, event.point)

  /** The point on the screen (the component must be showing). */
  val screenPoint: Point
    get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }
}
