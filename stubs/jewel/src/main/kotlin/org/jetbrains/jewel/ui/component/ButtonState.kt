// Stand-in for Jewel's ButtonState: whether a component is enabled, focused, hovered, pressed and so on.
package org.jetbrains.jewel.ui.component

import org.jetbrains.jewel.ui.FocusableComponentState

/**
 * Unlike Jewel's ULong-backed value class, five Booleans sit behind a private constructor; use of
 * or copy.
 */
class ButtonState private constructor(
  val isEnabled: Boolean,
  override val isFocused: Boolean,
  val isPressed: Boolean,
  val isHovered: Boolean,
  val isActive: Boolean,
) : FocusableComponentState {
  fun copy(
    enabled: Boolean = isEnabled,
    focused: Boolean = isFocused,
    pressed: Boolean = isPressed,
    hovered: Boolean = isHovered,
    active: Boolean = isActive,
  ) = ButtonState(enabled, focused, pressed, hovered, active)

  override fun equals(other: Any?) = other is ButtonState && other.key() == key()
  override fun hashCode() = key().hashCode()
  private fun key() = listOf(isEnabled, isFocused, isPressed, isHovered, isActive)
  override fun toString() = "ButtonState(enabled=$isEnabled, focused=$isFocused, pressed=$isPressed, hovered=$isHovered)"

  companion object {
    fun of(enabled: Boolean = true, focused: Boolean = false, pressed: Boolean = false, hovered: Boolean = false, active: Boolean = true) =
      ButtonState(enabled, focused, pressed, hovered, active)
  }
}
