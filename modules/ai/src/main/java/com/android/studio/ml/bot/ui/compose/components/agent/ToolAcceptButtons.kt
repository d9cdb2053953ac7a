package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The choices of a tool call that waits for the user: Accept, Reject and, where [onEnableAutoAccept] is given,
 * Accept all (accepts this call and approves later ones without asking).
 */
@Composable
fun ToolAcceptButtons(
  onAccept: () -> Unit,
  onReject: () -> Unit,
  tags: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall.AcceptVerbs,
  modifier: Modifier = Modifier,
  onEnableAutoAccept: (() -> Unit)? = null,
) {
  Row(
    modifier = modifier.testTag(tags.root),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    DefaultButton(onClick = onAccept, modifier = Modifier.testTag(tags.acceptButton)) { Text("Accept") }
    OutlinedButton(onClick = onReject, modifier = Modifier.testTag(tags.rejectButton)) { Text("Reject") }
    if (onEnableAutoAccept != null) {
      OutlinedButton(
        onClick = onEnableAutoAccept,
        modifier = Modifier.testTag(tags.autoAcceptButton),
      ) {
        Text("Accept all")
      }
    }
  }
}
