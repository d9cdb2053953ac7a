/*
 * Shows a finding's stack trace in a Swing console embedded in Compose, with a button that toggles
 * its soft wrap. The caller makes the console once, tied to a parent disposable, and passes it to
 * both composables, so they share its text and its wrap state.
 */
package com.android.tools.idea.play.findings.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.platform.testTag
import com.android.tools.idea.insights.ui.StackTraceConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The console the details panel shows a finding's stack trace in. */
internal fun createFindingStackTraceConsoleView(project: Project, parentDisposable: Disposable): StackTraceConsoleView =
  StackTraceConsoleView(project, parentDisposable)

/** Shows [text] in [consoleView]. */
@Composable
internal fun FindingStackTracePanel(text: String, consoleView: StackTraceConsoleView, modifier: Modifier = Modifier) {
  // Keyed on text, so the console is rewritten only when the text changes, not on every
  // recomposition.
  LaunchedEffect(text) { consoleView.text = text }
  SwingPanel(factory = { consoleView.component }, modifier = modifier.testTag("finding_stack_trace"))
}

/** Turns the soft wrap of [consoleView] on and off. */
@Composable
internal fun FindingStackTraceSoftWrapButton(consoleView: StackTraceConsoleView) {
  // Read from the console only once, when first composed; a wrap change made on the console by
  // other code is not picked up here.
  var softWrap by remember { mutableStateOf(consoleView.isSoftWrap) }
  OutlinedButton(onClick = { softWrap = !softWrap; consoleView.isSoftWrap = softWrap }, modifier = Modifier.testTag("finding_soft_wrap")) {
    Text(if (softWrap) "No wrap" else "Soft wrap")
  }
}
