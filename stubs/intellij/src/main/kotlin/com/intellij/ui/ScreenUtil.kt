// Stand-in for the IntelliJ Platform's com.intellij.ui.ScreenUtil.
package com.intellij.ui

import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Rectangle

object ScreenUtil {
  /** The bounds of the screen [component] is on (the default screen before it is shown); empty when there is no screen. */
  @JvmStatic
  fun getScreenRectangle(component: Component): Rectangle = when {
    component.graphicsConfiguration != null -> component.graphicsConfiguration.bounds
    GraphicsEnvironment.isHeadless() -> Rectangle()
    else -> GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
  }
}
