/*
 * Lays out the one-row tooltip of an inline reference chip in the query box, reading only the
 * referenced item.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.util.Icon
import org.jetbrains.jewel.ui.component.Text

/** What the tooltip of a reference in the query shows: its icon and its full name. */
@Composable
internal fun ReferenceChipTooltipContent(reference: QueryBoxState.InlineReference) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // When the item has no icon, both the icon and its 4.dp gap are skipped, so the name starts at
    // the row's edge.
    reference.referencedItem.icon?.let {
      Icon(it)
      Spacer(Modifier.width(4.dp))
    }
    Text(reference.referencedItem.detailedName)
  }
}
