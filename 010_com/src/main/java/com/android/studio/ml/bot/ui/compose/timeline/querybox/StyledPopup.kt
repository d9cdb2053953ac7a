/*
 * Shows caller content in a Jewel popup container placed at a fixed pixel offset from the anchor's
 * top-start corner, and narrows it to an explicit width only when one is given; the position
 * provider is reused across recompositions while the offset stays the same.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.ui.component.PopupContainer

/**
 * Styled popup placed at [offset] from the top-start corner of its anchor. When [width] is specified the popup
 * content is given that width.
 */
@Composable
fun StyledPopup(
  offset: IntOffset,
  modifier: Modifier = Modifier,
  onDismissRequest: () -> Unit = {},
  width: Dp = Dp.Unspecified,
  focusable: Boolean = false,
  content: @Composable () -> Unit,
) {
  val alignment = Alignment.Start

  val popupModifier =
    if (width.value.isNaN()) {
      modifier
    } else {
      modifier.width(width)
    }

  val properties = PopupProperties(focusable = focusable)
  // Keyed on offset, so a new provider is built only when the offset changes.
  val positionProvider = remember(offset) { AlignmentOffsetPositionProvider(Alignment.TopStart, offset) }
  PopupContainer(
    onDismissRequest = onDismissRequest,
    alignment = alignment,
    modifier = popupModifier,
    properties = properties,
    positionProvider = positionProvider,
    content = content,
  )
}
