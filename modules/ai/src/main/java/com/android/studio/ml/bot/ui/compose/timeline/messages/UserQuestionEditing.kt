package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.timeline.UserMessageAction
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Where the timeline hands the actions on a question (delete, edit, regenerate); the timeline's content provides it. */
val LocalUserMessageAction = staticCompositionLocalOf<(UserMessageAction) -> Unit> { {} }

/** The button on a question that starts editing it. */
@Composable
internal fun EditQuestionButton(onClick: () -> Unit, tag: LayoutTags.Timeline.Content.History.Message) {
  IconActionButton(
    key = AllIconsKeys.Actions.Edit,
    contentDescription = "Edit",
    onClick = onClick,
    modifier = Modifier.testTag("${tag.root}.editButton"),
  )
}

/** The question being edited: its text in a field, Send ([MessageEditingState.onDone] with the new text) and Cancel. */
@Composable
internal fun EditedQuestion(message: ComposeMessage.UserQuestion, state: MessageEditingState, modifier: Modifier = Modifier) {
  val text = rememberTextFieldState(message.chunks.joinToString("") { it.userQuestionRawText })
  Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    TextField(text, Modifier.fillMaxWidth().testTag("chat.timeline.question.editField"))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      OutlinedButton(state.onCancel) { Text("Cancel") }
      DefaultButton({ state.onDone(text.text.toString()) }) { Text("Send") }
    }
  }
}
