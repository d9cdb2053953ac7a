/*
 * Draws one row of a lazy list of MCP registry entries, highlighting it when it matches the shared
 * selection state and setting that state on click. The class holds the entry list, the selection
 * state shared with its caller and a focus requester, and invoke is called once per list index.
 * Selection is matched by entry name.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/** Renders one selectable registry server row (title, one-line description) followed by a divider. */
internal class McpRegistryItemContent(
  private val items: List<McpRegistryEntry>,
  private val selectedRegistryServer: MutableState<McpRegistryEntry?>,
  private val focusRequester: FocusRequester,
) {
  @Composable
  fun invoke(itemScope: LazyItemScope, index: Int) {
    // The index must lie within items, or this lookup throws.
    val entry = items[index]
    val uniqueKey = entry.name

    val selectedIdentifier = selectedRegistryServer.value?.name
    // Comparing names rather than whole entries keeps a row highlighted when an equal-named entry
    // instance replaces the stored one.
    val isSelected = selectedIdentifier == uniqueKey
    val style = JewelTheme.simpleListItemStyle

    val backgroundColor =
      if (isSelected) style.colors.backgroundSelectedActive else Color.Transparent

    // Keyed on entry so the lambda is rebuilt only when this row's entry changes; writing the
    // shared state recomposes every row that reads it, then focus moves to the requester's target.
    val onClick: () -> Unit = remember(entry) {
      {
        selectedRegistryServer.value = entry
        focusRequester.requestFocus()
      }
    }

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(backgroundColor)
        .clickable(onClick = onClick)
        .padding(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val mainContentColor =
        if (isSelected) style.colors.contentSelectedActive else Color.Unspecified

      val secondaryColor =
        if (isSelected) {
          // Dims the description to 70% of the selected content colour so it still differs from
          // the title on the selection background.
          style.colors.contentSelectedActive.copy(alpha = 0.7f)
        } else {
          JewelTheme.globalColors.text.disabled
        }

      Column(modifier = Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            text = entry.title ?: entry.name,
            color = mainContentColor,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
          )
        }

        // Newlines become spaces so a single ellipsized line shows text past the first break, e.g.
        // "Reads files\nand folders " becomes "Reads files and folders".
        val description = remember(entry.description) {
          entry.description
            .replace("\n", " ")
            .trim()
        }

        Text(
          text = description,
          color = secondaryColor,
          fontStyle = FontStyle.Italic,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // Placed after the row, so every item, including the last, ends with a separator.
    Divider(Orientation.Horizontal)
  }
}
