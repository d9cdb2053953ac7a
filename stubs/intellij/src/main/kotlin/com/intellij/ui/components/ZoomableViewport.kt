// Stand-in for the IntelliJ Platform's com.intellij.ui.components.ZoomableViewport: a component told of magnify
// (pinch) gestures over it.
package com.intellij.ui.components

import java.awt.Point

interface ZoomableViewport {
  fun getMagnificator(): Magnificator?

  fun magnificationStarted(at: Point?)

  fun magnificationFinished(magnification: Double)

  fun magnify(magnification: Double)
}
