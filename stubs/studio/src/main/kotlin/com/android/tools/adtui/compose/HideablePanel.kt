// Stand-in for the IDE's com.android.tools.adtui.compose.HideablePanel: a titled section whose content the title
// shows and hides.
package com.android.tools.adtui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.Text

@Composable
fun HideablePanel(header: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  var open by remember { mutableStateOf(true) }
  Column(modifier) {
    Text((if (open) "▾ " else "▸ ") + header, Modifier.clickable { open = !open })
    if (open) content()
  }
}
