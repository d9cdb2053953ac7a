/*
 * Gives every popup list row the same height, rounded highlight and pointer handling, and leaves
 * the row's content to the caller. Selection state lives in the item, and every change goes
 * through the controller.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * A row of a popup list: highlighted while [item] is the selected one, selected when the pointer enters it, and
 * chosen (the controller's [SelectableListController.onItemChosen]) when clicked.
 */
@Composable
fun <T : SelectableListController.Item> SelectableListRow(
  item: T,
  controller: SelectableListController<T>,
  modifier: Modifier = Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  // isSelected is Compose state, so the row recomposes and its tint changes as soon as the
  // selection moves.
  val background = if (item.isSelected) JewelTheme.globalColors.outlines.focused.copy(alpha = 0.25f) else Color.Transparent
  // Hovering only selects and never chooses, so moving the pointer across rows changes the
  // highlight without acting. Leaving a row keeps it selected.
  Row(
    modifier
      .fillMaxWidth()
      .height(JewelTheme.globalMetrics.rowHeight)
      .background(background, RoundedCornerShape(4.dp))
      .onHover { hovered -> if (hovered) controller.onItemSelected(item) }
      .clickable { controller.onItemChosen(item) },
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}
