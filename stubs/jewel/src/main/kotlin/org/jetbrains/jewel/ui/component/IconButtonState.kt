// Stand-in for Jewel's IconButtonState: whether a component is enabled, focused, hovered, pressed and so on.
package org.jetbrains.jewel.ui.component

import org.jetbrains.jewel.ui.FocusableComponentState

/**
 * Unlike Jewel's ULong-backed value class: no isActive flag and a private constructor; use of or
 * copy.
 */
class IconButtonState private constructor(
  val isEnabled: Boolean,
  override val isFocused: Boolean,
  val isPressed: Boolean,
  val isHovered: Boolean,
  val isSelected: Boolean,
) : FocusableComponentState {
  fun copy(
    enabled: Boolean = isEnabled,
    focused: Boolean = isFocused,
    pressed: Boolean = isPressed,
    hovered: Boolean = isHovered,
    selected: Boolean = isSelected,
  ) = IconButtonState(enabled, focused, pressed, hovered, selected)

  override fun equals(other: Any?) = other is IconButtonState && other.key() == key()
  override fun hashCode() = key().hashCode()
  private fun key() = listOf(isEnabled, isFocused, isPressed, isHovered, isSelected)

  companion object {
    fun of(enabled: Boolean = true, focused: Boolean = false, pressed: Boolean = false, hovered: Boolean = false, selected: Boolean = false) =
      IconButtonState(enabled, focused, pressed, hovered, selected)
  }
}
