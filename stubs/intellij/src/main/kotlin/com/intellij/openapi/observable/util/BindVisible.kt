// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.util.bindVisible: shown while a property holds.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.JComponent

fun <T : JComponent> T.bindVisible(property: ObservableProperty<Boolean>): T = apply {
  isVisible = property.get()
  property.afterChange { isVisible = it }
}
