package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import java.awt.Cursor
import org.jetbrains.jewel.foundation.modifier.thenIf
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.LinkState
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.disabled
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.hints.Stateful
import org.jetbrains.jewel.ui.theme.linkStyle

/**
 * A Link+Icon composable using Jewel theme.
 *
 * This composable unifies the state handling for the text and icon components within a link. It uses
 * the `linkStyle` and `defaultTextStyle` from [JewelTheme] as defaults for styling the text and icon.
 *
 * @param text The text content of the link.
 * @param icon The icon key to be displayed next to the text.
 * @param onClick Callback when the link is clicked.
 * @param modifier Modifier to be applied to the link.
 * @param enabled Controls the enabled state of this link. When `false`, any icon associated
 *   with the link will also be in a disabled state.
 * @param textChangeTransitionSpec If provided, the [text] will be automatically animated from one
 *   state to another. Return a new [ContentTransform] from this lambda to specify the
 *   transition.
 */
@Composable
public fun LinkWithIcon(
  text: String,
  icon: IconKey,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  iconModifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: LinkStyle = JewelTheme.linkStyle,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  underlineBehavior: LinkUnderlineBehavior = style.underlineBehavior,
  /**
   * Specifies how the text should be overflowed if it does not fit in the available space.
   * Defaults to [TextOverflow.Clip].
   *
   * @see TextOverflow
   */
  overflow: TextOverflow = TextOverflow.Clip,
  textIconGap: Dp = style.metrics.textIconGap,
  testTag: String? = null,
  textChangeTransitionSpec: (AnimatedContentTransitionScope<String>.() -> ContentTransform)? = null,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Keyed on enabled, so flipping it builds a fresh state with only the enabled flag set; hovered,
  // pressed and focused start again as false.
  var linkState by remember(enabled) {
    mutableStateOf(LinkState.of(enabled = enabled))
  }

  remember(enabled) {
    linkState = linkState.copy(enabled = enabled)
  }

  val inputModeManager = LocalInputModeManager.current
  // interactionSource is remembered once, so this collector keeps running for as long as the link
  // stays in composition.
  LaunchedEffect(interactionSource) {
    interactionSource.interactions.collect { interaction ->
      when (interaction) {
        is PressInteraction.Press -> linkState = linkState.copy(pressed = true)
        is PressInteraction.Cancel, is PressInteraction.Release -> linkState = linkState.copy(pressed = false)
        is HoverInteraction.Enter -> linkState = linkState.copy(hovered = true)
        is HoverInteraction.Exit -> linkState = linkState.copy(hovered = false)
        is FocusInteraction.Focus -> {
          // Only show focus when it was reached with the keyboard.
          if (inputModeManager.inputMode == InputMode.Keyboard) {
            // A focus gained by mouse click leaves focused false, so no focus outline is drawn in
            // that case.
            linkState = linkState.copy(focused = true)
          }
        }
        is FocusInteraction.Unfocus -> linkState = linkState.copy(focused = false, pressed = false)
      }
    }
  }

  val textColor by style.colors.contentFor(linkState)
    // Rebuilt only when one of these keys changes. Hovering matters through linkState even when
    // the underline does not change.
    val mergedTextStyle = remember(underlineBehavior, textStyle, linkState, textColor) {
        val textDecoration =
            if (
                underlineBehavior == LinkUnderlineBehavior.ShowAlways ||
                (underlineBehavior == LinkUnderlineBehavior.ShowOnHover &&
                    linkState.isHovered)
            ) {
                // ShowOnHover underlines only while hovered. Any other behavior than ShowAlways or
                // ShowOnHover gives no underline.
                TextDecoration.Underline
            } else {
                TextDecoration.None
            }

        // Only color and decoration are overridden; the rest of textStyle is kept.
        textStyle.merge(color = textColor, textDecoration = textDecoration)
    }
  // clickable has no indication, so pressed, hovered and focused show only through the colors, the
  // icon hint and the focus outline.
  Row(
    modifier =
        modifier
            .thenIf(linkState.isEnabled) {
                // The hand cursor appears only while the link is enabled.
                pointerHoverIcon(PointerIcon(Cursor(Cursor.HAND_CURSOR)))
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    // The press has ended by the time the click is handled, so the link is not pressed.
                    linkState = linkState.copy(pressed = false)
                    onClick()
                },
            )
            .focusOutline(linkState, RoundedCornerShape(style.metrics.focusHaloCornerSize))
            .then(
                if (testTag != null) {
                    // A tag is added only when testTag is non-null.
                    Modifier.testTag(testTag)
                } else {
                    Modifier
                }
            ),
    horizontalArrangement = Arrangement.spacedBy(textIconGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Text comes first and the icon after it, with textIconGap between them.
    MaybeAnimatedText(text, textChangeTransitionSpec, mergedTextStyle, overflow)

    // The icon is decorative. Stateful lets its painter follow the link's state, and the disabled
    // filter applies only when the link is disabled.
    Icon(
      key = icon,
      contentDescription = null,
      modifier = iconModifier.size(style.metrics.iconSize),
      colorFilter = if (!linkState.isEnabled) ColorFilter.disabled() else null,
      hint = Stateful(linkState),
    )
  }
}

/**
 * Text is always one line. Without a transition spec, a change of text swaps at once.
 */
@Composable
private fun MaybeAnimatedText(
  text: String,
  textChangeTransitionSpec: (AnimatedContentTransitionScope<String>.() -> ContentTransform)?,
  mergedTextStyle: TextStyle,
  overflow: TextOverflow,
) {
    if (textChangeTransitionSpec != null) {
      // Animates only when the text string changes; style changes apply with no transition.
      AnimatedContent(
        targetState = text,
        transitionSpec = textChangeTransitionSpec,
      ) { animatedText ->
        BasicText(
          text = animatedText,
          style = mergedTextStyle,
          maxLines = 1,
          overflow = overflow,
          softWrap = true,
        )
      }
    } else {
      BasicText(
        text = text,
        style = mergedTextStyle,
        maxLines = 1,
        overflow = overflow,
        softWrap = true,
      )
    }
}
