// Stand-in for Jewel's Checkbox, CheckboxRow and RadioButtonRow: a box (or circle) that shows its state,
// with a label beside it.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

private val accent = Color(0xFF3574F0)

@Composable
private fun CheckMark(checked: Boolean, enabled: Boolean, round: Boolean) {
  val shape = if (round) CircleShape else RoundedCornerShape(3.dp)
  val border = if (enabled) JewelTheme.globalColors.borders.normal else JewelTheme.globalColors.borders.disabled
  // The mark is drawn as plain shapes, a filled box with a white dot, where Jewel paints checkbox
  // and radio icons; enabled changes only the unchecked border, so a checked, disabled mark still
  // shows the accent fill, whereas Jewel greys it out.
  Box(
    Modifier.size(16.dp).background(if (checked) accent else Color.Transparent, shape).border(1.dp, if (checked) accent else border, shape),
    contentAlignment = Alignment.Center,
  ) {
    if (checked) Box(Modifier.size(6.dp).background(Color.White, if (round) CircleShape else RoundedCornerShape(1.dp)))
  }
}

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Box(
    modifier.then(
      if (onCheckedChange != null) Modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      else Modifier
    )
  ) { CheckMark(checked, enabled, round = false) }
}

@Composable
fun CheckboxRow(
  checked: Boolean,
  onCheckedChange: ((Boolean) -> Unit)?,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
  content: @Composable RowScope.() -> Unit,
) {
  Row(
    modifier.then(
      if (onCheckedChange != null) Modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      else Modifier
    ),
    verticalAlignment = verticalAlignment,
  ) {
    CheckMark(checked, enabled, round = false)
    Spacer(Modifier.width(6.dp))
    content()
  }
}

@Composable
fun CheckboxRow(
  text: String,
  checked: Boolean,
  onCheckedChange: ((Boolean) -> Unit)?,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) = CheckboxRow(checked, onCheckedChange, modifier, enabled) {
  Text(text, color = if (enabled) Color.Unspecified else JewelTheme.globalColors.text.disabled)
}

@Composable
fun RadioButtonRow(
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit,
) {
  Row(
    modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick).padding(vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CheckMark(selected, enabled, round = true)
    Spacer(Modifier.width(6.dp))
    content()
  }
}

@Composable
fun RadioButtonRow(
  text: String,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) = RadioButtonRow(selected, onClick, modifier, enabled) { Text(text) }
