// Stand-in for the IntelliJ Platform's com.intellij.ui.components.Magnificator: maps a point of a component being
// magnified (a pinch gesture) by a scale.
package com.intellij.ui.components

import com.intellij.openapi.util.Key
import java.awt.Point

fun interface Magnificator {
  fun magnify(scale: Double, at: Point): Point

  companion object {
    /** The client property of a component holding its Magnificator. */
    @JvmField
    val CLIENT_PROPERTY_KEY: Key<Magnificator> = Key("JComponent.magnificator")
  }
}
