// Stand-in for the IntelliJ Platform's com.intellij.ui.OnePixelSplitter: a splitter with a thin divider.
package com.intellij.ui

import java.awt.Insets
import java.util.function.Supplier

open class OnePixelSplitter(vertical: Boolean = false, proportion: Float = 0.5f) : JBSplitter(vertical, proportion) {
  /** The margin around the divider that does not start a drag (this host's divider ignores it). */
  fun setBlindZone(blindZone: Supplier<Insets>?) {}
}
