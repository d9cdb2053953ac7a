/*
 * Shows one line on a tool call's approval status, redrawn whenever the handler's state flow emits
 * a new state.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import org.jetbrains.jewel.ui.component.InfoText

/** Where a tool call's approval stands, beside its title: waiting for the user, or refused; nothing otherwise. */
@Composable
fun PermissionStatusLabel(toolHandler: ToolHandlerWithApproval) {
  // collectAsState starts from the flow's current value and recomposes this label on each later
  // emission.
  val state by toolHandler.state.collectAsState()
  when (state.approvalStatus) {
    is UserApprovalProvider.ApprovalStatus.AskForPermission ->
      InfoText(SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.waitingForApproval"))
    // Any other status, approvals included, draws nothing, so the label takes no room once the
    // call is approved.
    UserApprovalProvider.ApprovalStatus.Rejected -> InfoText(SmlBundle.message("sml.studiobot.timeline.agent.tool.permission.rejected"))
    else -> Unit
  }
}
