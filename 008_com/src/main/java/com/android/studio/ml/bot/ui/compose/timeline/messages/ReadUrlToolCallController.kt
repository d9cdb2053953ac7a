/*
 * Renders a tool call that asks to read a URL, with a title that reflects the approval decision.
 * The first overload keeps one controller per handler, reads the URL and the current approval
 * value, wraps the chunk tag as a ToolCall tag, and passes all of it to the second overload. The
 * second overload draws only from its arguments.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline
import com.android.studio.ml.bot.ui.compose.components.agent.ToolAcceptButtons
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.read.ReadUrlHandler

import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun ReadUrlToolCall(
  toolHandler: ReadUrlHandler,
  chunkTag: Timeline.Content.History.Message.ChunkWithIndex,
  modifier: Modifier = Modifier,
) {
  // Keyed on toolHandler, so the same controller survives recompositions and a new one is made
  // only when a different handler is passed.
  val controller: ReadUrlToolCallController =
    remember(toolHandler) { ReadUrlToolCallController(toolHandler) }
  val url = toolHandler.args.url
  // Null means no decision yet; true and false select the approved and rejected titles in the
  // overload below.
  val isApproved = controller.isApproved.value
  val tag =
    Timeline.Content.History.Message.ChunkWithIndex.ToolCall(
      chunkTag = chunkTag,
    )
  // Positional arguments must match the stateless overload's order: url, isApproved, approval
  // callback, rejection callback, tag, modifier.
  ReadUrlToolCall(
    url,
    isApproved,
    { controller.onApproval() },
    { controller.onRejection() },
    tag,
    modifier,
  )
}

@Composable
fun ReadUrlToolCall(
  url: String,
  isApproved: Boolean?,
  onApproval: () -> Unit,
  onRejection: () -> Unit,
  tag: Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  modifier: Modifier = Modifier,
) {
  // For example, isApproved = false with url "x" gives the title "Did not read x".
  val title =
    when (isApproved) {
      true -> "Read URL: $url"
      false -> "Did not read $url"
      null -> "Agent wants to read this URL: $url"
    }

  ToolIconAndTitle(AllIconsKeys.General.Web, title, showTitle = true, modifier = modifier)
  // Approval buttons are shown only while the decision is pending
  if (isApproved == null) {
    ToolAcceptButtons(onApproval, onRejection, tag.acceptVerbs)
  }
}
