// Stand-in for Jewel's TabStrip and TabData: a row of tabs, the selected one marked.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.styling.TabStyle

sealed class TabData {
  abstract val selected: Boolean
  abstract val content: @Composable () -> Unit
  abstract val closable: Boolean
  abstract val onClick: () -> Unit

  class Default(
    override val selected: Boolean,
    override val content: @Composable () -> Unit,
    override val closable: Boolean = true,
    val onClose: () -> Unit = {},
    override val onClick: () -> Unit = {},
  ) : TabData()
}

@Composable
fun TabStrip(tabs: List<TabData>, style: TabStyle, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Row(modifier.background(style.background)) {
    for (tab in tabs) {
      Column(
        Modifier.width(IntrinsicSize.Max)
          .background(if (tab.selected) style.backgroundSelected else Color.Transparent)
          .clickable(enabled = enabled, onClick = tab.onClick)
      ) {
        // closable and onClose are ignored and no close button is drawn, unlike Jewel's tabs,
        // which show one on closable tabs that calls onClose.
        Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { tab.content() }
        Box(Modifier.fillMaxWidth().height(2.dp).background(if (tab.selected) style.underline else Color.Transparent))
      }
    }
  }
}
