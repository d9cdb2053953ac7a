/*
 * One row holds a Checkbox, a 6 dp gap and a Markdown label. The box reports toggles through
 * onCheckChanged, while the label has its own click handler, so a click on the label changes
 * checked only if onClick does that itself.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Checkbox

/** A check box labelled by [markdown]: a click on the label calls [onClick], one on its links [onUrlClick]. */
@Composable
fun MarkdownCheckbox(
  markdown: String,
  checked: Boolean,
  modifier: Modifier = Modifier,
  contentModifier: Modifier = Modifier,
  alignment: Alignment.Vertical = Alignment.CenterVertically,
  onCheckChanged: (Boolean) -> Unit,
  onUrlClick: (String) -> Unit = {},
  onClick: () -> Unit = {},
  enabled: Boolean = true,
) {
  Row(modifier, verticalAlignment = alignment) {
    Checkbox(checked, onCheckChanged, enabled = enabled)
    Spacer(Modifier.width(6.dp))
    // The clickable is put on contentModifier, so it covers the label alone, not the row or the
    // box. enabled gates the label's click as well as the box.
    Markdown(markdown, contentModifier.clickable(enabled = enabled, onClick = onClick), enabled = enabled, onUrlClick = onUrlClick)
  }
}
