package com.android.studio.ml.bot.agents.tools.prd.approval

import androidx.compose.runtime.State
import com.google.aiplugin.agents.ToolHandler

/** A product requirements document: its title, key features and high-level tech stack (`Title: description` each). */
data class Prd(val title: String, val keyFeaturesList: List<String>, val techStackList: List<String>)

/** A tool call that waits for the user to accept its [prd]; [state] tells whether they did. */
interface PrdApprover : ToolHandler {
  val prd: Prd
  val state: State<PrdApprovalState>
  val onAcceptButtonClick: () -> Unit
}
