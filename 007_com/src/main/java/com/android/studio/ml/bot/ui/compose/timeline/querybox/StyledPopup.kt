package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.ui.component.PopupContainer

/**
 * A non-focusable popup shown in a Jewel [PopupContainer], placed at the top-start of the anchor
 * shifted by [offset].
 *
 * @param offset The offset from the anchor position
 * @param modifier Modifier applied to the popup container
 * @param onDismissRequest Called when the popup is dismissed
 * @param width Optional fixed width for the popup
 * @param content The composable content to display in the popup
 */
@Composable
fun StyledPopup(
    offset: DpOffset,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit = {},
    width: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    // An unspecified width leaves sizing to the content and the caller's modifier.
    val scrollableModifier = if (width.isSpecified) {
        modifier.width(width)
    } else {
        modifier
    }

    // Non-focusable, so the popup does not take keyboard focus from the window it opens over.
    val popupProperties = PopupProperties(focusable = false)

    // Keyed on offset so the provider is rebuilt only when the offset changes, not on every
    // recomposition.
    val windowPositionProvider = remember(offset) {
        AlignmentOffsetPositionProvider(alignment = Alignment.TopStart, offset = offset)
    }

    PopupContainer(
        onDismissRequest = onDismissRequest,
        horizontalAlignment = Alignment.Start,
        modifier = scrollableModifier,
        popupProperties = popupProperties,
        popupPositionProvider = windowPositionProvider,
        content = content,
    )
}
