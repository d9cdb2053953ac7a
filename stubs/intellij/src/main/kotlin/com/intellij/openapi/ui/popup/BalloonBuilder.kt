// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.BalloonBuilder: makes a balloon around a
// component.
package com.intellij.openapi.ui.popup

import java.awt.Color

interface BalloonBuilder {
  fun setFillColor(color: Color): BalloonBuilder

  /**
   * These setters ignore their argument; the IDE's builder applies each setting.
   */
  fun setAnimationCycle(time: Int): BalloonBuilder = this
  fun setHideOnAction(hide: Boolean): BalloonBuilder = this
  fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder = this
  fun setHideOnClickOutside(hide: Boolean): BalloonBuilder = this
  fun setHideOnFrameResize(hide: Boolean): BalloonBuilder = this
  fun setShowCallout(show: Boolean): BalloonBuilder = this

  fun createBalloon(): Balloon
}
