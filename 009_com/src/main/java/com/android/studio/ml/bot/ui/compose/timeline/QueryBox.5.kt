package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.tools.idea.studiobot.Model
import kotlinx.coroutines.Job
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle = JewelTheme.textAreaStyle
  // Keyed on the theme style, so a theme change rebuilds it. Zero padding, square corners and zero
  // minimum size let the text area shrink to its text, while the border width still comes from the
  // theme.
  val style  = remember(baseStyle) {
    TextAreaStyle(
      colors = baseStyle.colors,
      metrics = TextAreaMetrics(
        borderWidth = baseStyle.metrics.borderWidth,
        contentPadding = PaddingValues(0.dp),
        cornerSize = CornerSize(0f),
        minSize = DpSize.Zero
      ),
    )
  }
  return style
}

/**
 * Stop button style: custom background and border colours over the theme default, with a minimum
 * width of 40 dp.
 */
@Composable
internal fun rememberStopButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  val defaultBackgroundColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val defaultHoverBackgroundColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val defaultBorderColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.border
  // The three StudioBotComposeUi colours are keys alongside the theme style, so a change to any of
  // them rebuilds the style.
  val style = remember(
    baseStyle,
    defaultBackgroundColor,
    defaultHoverBackgroundColor,
    defaultBorderColor
  ) {
    // ButtonColors is positional in five groups: background, content and border, each as normal,
    // disabled, focused, pressed, hovered. Focused, pressed and hovered all share the hover
    // background. Border colour stays the same except when disabled. Reordering these arguments
    // silently swaps states.
    ButtonStyle(
      colors = ButtonColors(
        SolidColor(defaultBackgroundColor),
        baseStyle.colors.borderDisabled,
        SolidColor(defaultHoverBackgroundColor),
        SolidColor(defaultHoverBackgroundColor),
        SolidColor(defaultHoverBackgroundColor),
        baseStyle.colors.content,
        baseStyle.colors.contentDisabled,
        baseStyle.colors.contentFocused,
        baseStyle.colors.contentPressed,
        baseStyle.colors.contentHovered,
        SolidColor(defaultBorderColor),
        baseStyle.colors.borderDisabled,
        SolidColor(defaultBorderColor),
        SolidColor(defaultBorderColor),
        SolidColor(defaultBorderColor)
      ),
      metrics = ButtonMetrics(
        cornerSize = baseStyle.metrics.cornerSize,
        padding = baseStyle.metrics.padding,
        minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
        borderWidth = baseStyle.metrics.borderWidth,
        focusOutlineExpand = baseStyle.metrics.focusOutlineExpand
      ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment
    )
  }
  return style
}

/**
 * Send button style: theme colours unchanged. Only the minimum width is forced to 40 dp, the same
 * as the stop button, so the two sizes match when they swap.
 */
@Composable
internal fun rememberSendButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  val style = remember(
    baseStyle,
  ) {
    ButtonStyle(
      colors = baseStyle.colors,
      metrics = ButtonMetrics(
        cornerSize = baseStyle.metrics.cornerSize,
        padding = baseStyle.metrics.padding,
        minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
        borderWidth = baseStyle.metrics.borderWidth,
        focusOutlineExpand = baseStyle.metrics.focusOutlineExpand
      ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment
    )
  }
  return style
}

/**
 * These helpers only read or write a state's value. A read made during composition makes the
 * caller recompose when that value changes.
 */
private fun readAnyImageLoading(isAnyImageLoading: State<Boolean>) = isAnyImageLoading.value

private fun readCurrentModel(currentModel: State<Model>) = currentModel.value

private var MutableState<Boolean>.contextDrawerCollapsed: Boolean
  get() = value
  set(value) { this.value = value }

private fun readUserFiles(userFiles: State<List<ContextDrawerAttachment>>) = userFiles.value

private fun readGeminiProviders(geminiProviders: State<List<ContextDrawerState.ContextProviderWithDisplayInfo>>) = geminiProviders.value

private fun readUserContextFiles(userContextFiles: State<List<ContextDrawerAttachment>>) = userContextFiles.value

private fun readContextProviders(contextProviders: State<List<ContextDrawerState.ContextProviderWithDisplayInfo>>) = contextProviders.value

private var MutableState<Boolean>.isTextAreaFocused: Boolean
  get() = value
  set(value) { this.value = value }

private var MutableState<Dp>.currentHeightDp: Dp
  get() = value
  set(value) { this.value = value }

private fun readFixedHeightDp(fixedHeightDp: MutableState<Dp>) = fixedHeightDp.value

private var MutableState<TextLayoutResult?>.textLayoutResult: TextLayoutResult?
  get() = value
  set(value) { this.value = value }

private var MutableState<QueryBoxState.InlineReference?>.hoveredReference: QueryBoxState.InlineReference?
  get() = value
  set(value) { this.value = value }

private var MutableState<Job?>.referenceHoverJob: Job?
  get() = value
  set(value) { this.value = value }
