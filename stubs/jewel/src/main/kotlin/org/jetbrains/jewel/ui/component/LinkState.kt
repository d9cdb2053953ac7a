// Stand-in for Jewel's LinkState: whether a component is enabled, focused, hovered, pressed and so on.
package org.jetbrains.jewel.ui.component

import org.jetbrains.jewel.ui.FocusableComponentState

/**
 * Unlike Jewel's ULong-backed value class: no isActive flag and a private constructor; use of or
 * copy.
 */
class LinkState private constructor(
  val isEnabled: Boolean,
  override val isFocused: Boolean,
  val isPressed: Boolean,
  val isHovered: Boolean,
  val isVisited: Boolean,
) : FocusableComponentState {
  fun copy(
    enabled: Boolean = isEnabled,
    focused: Boolean = isFocused,
    pressed: Boolean = isPressed,
    hovered: Boolean = isHovered,
    visited: Boolean = isVisited,
  ) = LinkState(enabled, focused, pressed, hovered, visited)

  override fun equals(other: Any?) = other is LinkState && other.key() == key()
  override fun hashCode() = key().hashCode()
  private fun key() = listOf(isEnabled, isFocused, isPressed, isHovered, isVisited)

  companion object {
    fun of(enabled: Boolean = true, focused: Boolean = false, pressed: Boolean = false, hovered: Boolean = false, visited: Boolean = false) =
      LinkState(enabled, focused, pressed, hovered, visited)
  }
}
