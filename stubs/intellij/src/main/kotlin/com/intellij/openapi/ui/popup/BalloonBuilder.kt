// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.BalloonBuilder: makes a balloon around a
// component.
package com.intellij.openapi.ui.popup

import java.awt.Color

interface BalloonBuilder {
  fun setFillColor(color: Color): BalloonBuilder

  fun createBalloon(): Balloon
}
