// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.Balloon: a popup message; its listeners hear it close.
package com.intellij.openapi.ui.popup

interface Balloon : com.intellij.openapi.Disposable {
  fun addListener(listener: JBPopupListener)

  /** Disposing a balloon hides it. */
  override fun dispose() = hide()

  fun hide()

  /** True once the balloon was hidden or disposed. */
  val isDisposed: Boolean

  /** Shows the balloon at [target], on the [position] side of it. */
  fun show(target: com.intellij.ui.awt.RelativePoint, position: Position)

  /** Where a balloon sits against its target. */
  enum class Position { below, above, atLeft, atRight }
}
