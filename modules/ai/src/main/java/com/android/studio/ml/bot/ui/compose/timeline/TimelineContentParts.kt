package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.ui.component.Text

/** A question typed while an answer was still arriving, waiting in the query box's queue. */
class QueuedMessage(val queryBoxState: Any)

/** The current agent session's topic, shown above the timeline when there is one. */
sealed interface SessionTopicState {
  data object NothingToShow : SessionTopicState

  data class Shown(val sessionId: String, val topic: String) : SessionTopicState
}

/** The topic banner's tooltip: the whole topic. */
@Composable
fun sessionTopicTooltipText(state: SessionTopicState.Shown) {
  Text(state.topic)
}

/** The topic banner's label, one line; clickable when [onClick] is given. */
@Composable
fun sessionTopicTooltipBody(state: SessionTopicState.Shown, onClick: (() -> Unit)?) {
  Text(state.topic, maxLines = 1, modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
}

/** Opens a link of the timeline's texts in the browser. */
fun defaultOnUrlClick(url: String) {
  BrowserUtil.browse(url)
}
