package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.component.styling.TextFieldColors
import org.jetbrains.jewel.ui.component.styling.TextFieldMetrics
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle

/**
 * Utility class for Compose specific functions and custom styles.
 */
object ComposeJourneysUtil {

    /** An utility function to create custom [TextFieldStyle] based on what color we want as focus color. */
    @Composable
    fun rememberBorderlessTextFieldStyle(
        contentColor: Color,
        focusColor: Color,
    ): TextFieldStyle {
        // Start from the theme style so the disabled, pressed, hovered and caret colors still
        // follow the theme. Only the resting background, resting and focused content, and every
        // border color are overridden.
        val textFieldStyle = JewelTheme.textFieldStyle
        val colors =
            TextFieldColors(
                background = Color.Transparent,
                backgroundDisabled = textFieldStyle.colors.backgroundDisabled,
                backgroundFocused = textFieldStyle.colors.backgroundFocused,
                backgroundPressed = textFieldStyle.colors.backgroundPressed,
                backgroundHovered = textFieldStyle.colors.backgroundHovered,
                content = contentColor,
                contentDisabled = textFieldStyle.colors.contentDisabled,
                contentFocused = focusColor,
                contentPressed = textFieldStyle.colors.contentPressed,
                contentHovered = textFieldStyle.colors.contentHovered,
                border = Color.Transparent,
                borderDisabled = Color.Transparent,
                borderFocused = Color.Transparent,
                borderPressed = Color.Transparent,
                borderHovered = Color.Transparent,
                caret = textFieldStyle.colors.caret,
                caretDisabled = textFieldStyle.colors.caretDisabled,
                caretFocused = textFieldStyle.colors.caretFocused,
                caretPressed = textFieldStyle.colors.caretPressed,
                caretHovered = textFieldStyle.colors.caretHovered,
                placeholder = textFieldStyle.colors.placeholder,
            )
        // Zero border, padding, corner radius and minimum size strip the frame entirely, so the
        // field takes only the space of its text.
        val metrics =
            TextFieldMetrics(
                borderWidth = 0.dp,
                contentPadding = PaddingValues(0.dp),
                cornerSize = CornerSize(0f),
                minSize = DpSize.Zero,
            )
        // The icon button style is also borderless so trailing icons don't bring back padding or a
        // frame.
        return TextFieldStyle(colors, metrics, rememberBorderlessIconButtonStyle())
    }

    /** An utility function to create custom [TextAreaStyle] to have no borders. */
    @Composable
    fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
        val textAreaStyle = JewelTheme.textAreaStyle
        // Unlike the text field, border width and colors keep their theme values. Only padding,
        // corners and minimum size are zeroed.
        val metrics =
            TextAreaMetrics(
                borderWidth = textAreaStyle.metrics.borderWidth,
                contentPadding = PaddingValues(0.dp),
                cornerSize = CornerSize(0.0f),
                minSize = DpSize.Zero,
            )
        return TextAreaStyle(textAreaStyle.colors, metrics)
    }

    /** An utility function to create custom [IconButtonStyle] to have no padding, no corner size and no border width. */
    @Composable
    fun rememberBorderlessIconButtonStyle(): IconButtonStyle {
        val iconButtonStyle = JewelTheme.iconButtonStyle
        val metrics =
            IconButtonMetrics(
                cornerSize = CornerSize(0.0f),
                borderWidth = 0.dp,
                padding = PaddingValues(0.dp),
                minSize = DpSize.Zero,
            )
        return IconButtonStyle(iconButtonStyle.colors, metrics)
    }

    /**
     * This function determines if a position (like a top of a rectangle) is a visible content from the lazyListState.
     * It takes the end of last item in the list or the end viewport offset.
     * It also takes into account the action card size..
     */
    fun isPositionInView(state: LazyListState, position: Float): Boolean {
        val itemsRange = 0
        val lastItem = state.layoutInfo.visibleItemsInfo.lastOrNull()
        // Visible content ends at the bottom of the last visible item, or at the viewport end when
        // nothing is visible. For example, an item at offset 300 with size 80 ends at 380.
        val length = lastItem?.let { it.offset + it.size } ?: state.layoutInfo.viewportEndOffset
        // Cap at the viewport end so a last item cut off by the viewport doesn't extend the range
        // past what is shown.
        val itemsOffsetRange = if (length < state.layoutInfo.viewportEndOffset) length else state.layoutInfo.viewportEndOffset
        // When the last visible item is the list's final item, its size is removed from the range,
        // so a position over it counts as out of view. For example, with an end of 380 and a final
        // item of size 80, the range is 0..300.
        val actionCardSize = if (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index == state.layoutInfo.totalItemsCount - 1) {
            state.layoutInfo.visibleItemsInfo.lastOrNull()?.size
        } else {
            0
        } ?: 0
        // The range is inclusive and starts at 0, so negative positions (above the viewport) are
        // never in view.
        return position in (itemsRange.toFloat()..(itemsOffsetRange - actionCardSize).toFloat())
    }
}
