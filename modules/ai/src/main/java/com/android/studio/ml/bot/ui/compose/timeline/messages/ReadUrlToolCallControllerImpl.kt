package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.read.ReadUrlHandlerImpl
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * The user's choice on one read_url call (008 ReadUrlToolCall): it goes to the approval the call waits on.
 * [isApproved] is null until the user (or an earlier decision) has chosen.
 */
class ReadUrlToolCallController(toolHandler: ReadUrlHandler) {
  private val approvalProvider =
    (toolHandler as? ReadUrlHandlerImpl)?.context?.userApprovalProvider as? SettableApprovalProvider

  private val _isApproved = mutableStateOf(decided(approvalProvider?.approvalStatus))
  val isApproved: State<Boolean?> = _isApproved

  fun onApproval() = decide(ApprovalStatus.ManuallyApproved)

  fun onRejection() = decide(ApprovalStatus.Rejected)

  private fun decide(status: ApprovalStatus.Decision) {
    approvalProvider?.setApprovalStatus(status)
    _isApproved.value = decided(status)
  }

  private fun decided(status: ApprovalStatus?): Boolean? = when (status) {
    is ApprovalStatus.Decision -> status != ApprovalStatus.Rejected
    else -> null
  }
}

/** (008 ReadUrlToolCall's form) A tool call's icon and title as a settled line; with [showTitle] false only the icon shows. */
@Composable
fun ToolIconAndTitle(icon: IconKey?, title: String, showTitle: Boolean, modifier: Modifier = Modifier) {
  ToolIconAndTitle(icon = icon, title = if (showTitle) title else "", collapsed = false, modifier = modifier)
}
