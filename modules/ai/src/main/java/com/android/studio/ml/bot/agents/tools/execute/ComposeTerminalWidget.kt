/*
 * Shows a shell command's terminal output as selectable monospaced text and, when interactive,
 * writes typed keys to the process. TerminalState reads the connector on its own thread; here its
 * allText is read as Compose state, so each new chunk recomposes and, with autoscroll on, scrolls
 * down.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jediterm.terminal.TtyConnector
import org.jetbrains.jewel.ui.component.Text

/**
 * A shell command's terminal: the text [state] received from [ttyConnector], in a monospaced font, following the
 * output while [autoScrollEnabled]. When [isInteractive], typed keys go to the process (Ctrl+C as an interrupt, told
 * through [statusMessageUpdater]).
 */
@Composable
fun ComposeTerminalWidget(
  state: TerminalState,
  ttyConnector: TtyConnector,
  autoScrollEnabled: Boolean,
  isInteractive: Boolean,
  statusMessageUpdater: ((String?) -> Unit)? = null,
) {
  // Keyed on both, so connect runs once per state and connector pair rather than on every
  // recomposition; connect also ignores a repeat of the same connector.
  remember(state, ttyConnector) { state.connect(ttyConnector) }
  val scroll = rememberScrollState()
  val text = state.allText
  // Reruns whenever the text grows or autoscroll is switched on, jumping to the current maximum.
  LaunchedEffect(text, autoScrollEnabled) {
    if (autoScrollEnabled) scroll.scrollTo(scroll.maxValue)
  }
  var modifier = Modifier.fillMaxWidth().verticalScroll(scroll).padding(6.dp)
  if (isInteractive) {
    modifier = modifier.focusable().onKeyEvent { event ->
      if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
      when {
        // Ctrl+C is checked before plain characters so the ETX control character goes out instead
        // of a letter c.
        event.isCtrlPressed && event.key == Key.C -> {
          state.send("\u0003")
          statusMessageUpdater?.invoke("Interrupt sent")
        }
        event.key == Key.Enter -> state.send("\n")
        // Any other key with a code point is sent as that character, e.g. 97 sends "a"; keys
        // without one are left unhandled.
        event.utf16CodePoint > 0 -> state.send(String(Character.toChars(event.utf16CodePoint)))
        else -> return@onKeyEvent false
      }
      true
    }
  }
  SelectionContainer {
    Text(text, modifier = modifier, fontFamily = FontFamily.Monospace)
  }
}
