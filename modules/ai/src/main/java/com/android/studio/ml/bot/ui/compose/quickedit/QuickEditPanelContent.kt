/*
 * The Compose content shown inside the quick edit inlay: a label, a text field whose text goes to
 * onSend when Enter is pressed, and a close button wired to the controller's cancel. The panel
 * keeps only the field's text itself and leaves sending and closing to the callbacks.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

/** The quick edit panel: what to change (Enter sends it to [onSend]) and a cancel button. */
@Composable
internal fun QuickEditPanel(controller: QuickEditController, onSend: (String) -> Unit) {
  // Remembered in the composition, so the typed text lasts as long as the panel stays shown.
  val state = rememberTextFieldState()
  Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(SmlBundle.message("sml.studiobot.quickedit.dialog.title"))
    // The preview handler returns true for every Enter event, key down and key up, so the field
    // never receives Enter; only the key-down event sends, once per press.
    TextField(
      state,
      Modifier.weight(1f).onPreviewKeyEvent { event ->
        (event.key == Key.Enter).also { enter ->
          if (enter && event.type == KeyEventType.KeyDown) onSend(state.text.toString())
        }
      },
      placeholder = { Text(SmlBundle.message("sml.studiobot.quickedit.placeholder")) },
    )
    IconButton(onClick = controller::cancel, content = ComposableSingletons.QuickEditPanelKt.closeIcon)
  }
}
