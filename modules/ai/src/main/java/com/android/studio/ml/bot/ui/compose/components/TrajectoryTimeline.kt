/*
 * Shows one conversation's trajectory as plain text lines and lets the user start a new
 * conversation or send a query. TrajectoryTimeline reads everything it shows from
 * TrajectoryUiState and reports user actions only as TrajectoryEvent values through onEvent; the
 * only state it keeps is the text of the query box. Each visible step becomes one line through
 * timelineText, which picks its format by the step's concrete type.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.tools.permissions.PayloadWithPermission
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.ErrorStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * The current conversation's trajectory, one line a step (the query, the model's answers, the tool calls with their
 * permission requests and results, errors and summaries), with the model in use and a box for the next query.
 */
@Composable
fun TrajectoryTimeline(project: Project, uiState: TrajectoryUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  // Remembered so the typed query survives recomposition; it is cleared only after a send.
  val query = remember { TextFieldState() }
  Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Falls back to "none" when there is no model picker or it has no selected model name.
      Text("Model: ${uiState.modelPicker?.selectedModelName ?: "none"}")
      DefaultButton(onClick = { onEvent(TrajectoryEvent.CreateNewConversation) }) { Text("New Conversation") }
    }
    // Steps not shown in the timeline are dropped, except compression steps, which are kept so
    // they appear as summaries; with no conversation or trajectory the list is empty.
    val steps = uiState.currentConversation?.trajectory?.steps.orEmpty().filter { it.isShownInTimeline || it is CompressionStep }
    // weight(1f) gives the scrollable list all the height the two rows leave, which keeps the
    // query row at the bottom.
    VerticallyScrollableContainer(Modifier.weight(1f).fillMaxWidth()) {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        steps.forEach { Text(it.timelineText()) }
        if (uiState.isGenerating) Text("Working...")
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      TextField(query, Modifier.weight(1f))
      // Send is disabled while the model is generating.
      DefaultButton(
        onClick = {
          onEvent(TrajectoryEvent.SubmitQuery(query.text.toString()))
          query.clearText()
        },
        enabled = !uiState.isGenerating,
      ) { Text("Send") }
    }
  }
}

/** How a step reads in the timeline. */
fun Step.timelineText(): String = when (this) {
  is UserQueryStep -> "You: $text"
  is ModelResponseStep -> "Model: " + listOfNotNull(thought?.let { "($it) " }, text).joinToString("")
  is ToolCallStep -> buildString {
    // The arguments are listed as key=value pairs in parentheses, followed by the status in
    // brackets, e.g. Tool read (path=a.kt, line=3) [DONE].
    append("Tool $toolName ${args.entries.joinToString(", ", "(", ")") { "${it.key}=${it.value}" }} [$status]")
    (payload as? PayloadWithPermission<*>)?.permissionRequest?.let {
      append(" permission ${it.request.displayName()}: ${it.decision}")
    }
    // A response, when there is one, is appended after a colon.
    response?.let { append(": ${it.text()}") }
  }
  is ErrorStep -> "Error: $text"
  is CompressionStep -> "Summary: $text"
  is TextBaseStep -> text
  else -> type.name
}
