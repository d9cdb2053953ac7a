/*
 * Turns the debug flag for tool call details into Compose state, so composables that read it
 * recompose when the flag changes.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags

/** Whether tool calls show their debug details ([StudioBotDebugFlags.showToolCallDebugInfo]), as Compose state. */
@Composable
fun showToolCallDebugInfoAsState(): State<Boolean> {
  // The scope is the key of remember, so the flag's flow is requested once per composition scope
  // and not on every recomposition.
  val scope = rememberCoroutineScope()
  return remember(scope) { StudioBotDebugFlags.getInstance().showToolCallDebugInfo(scope) }.collectAsState()
}
