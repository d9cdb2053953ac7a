package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider

/** Hands the user's answer in a tool call's permission panel to the call's handler, which then runs or refuses the call. */
class DefaultToolCallWithApprovalController(private val toolHandler: ToolHandlerWithApproval) {
  fun onApproval() {
    toolHandler.approvalProvider?.setApprovalStatus(UserApprovalProvider.ApprovalStatus.ManuallyApproved)
  }

  fun onRejection() {
    toolHandler.approvalProvider?.setApprovalStatus(UserApprovalProvider.ApprovalStatus.Rejected)
  }
}
