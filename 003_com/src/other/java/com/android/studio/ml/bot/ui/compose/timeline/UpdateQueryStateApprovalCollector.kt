/*
 * Maps each approval status of a tool handler onto the running-query message and the
 * waiting-for-input notification. An approval dismisses the notification and shows a message. A
 * permission request shows a message and raises the notification. Null, Rejected and Deferred
 * change nothing.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.AgentNotificationService
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.WriteFileTool

/**
 * Processes tool approval states and updates the query state accordingly.
 *
 * This collector reacts to state changes from a [ToolHandlerWithApproval]. It handles various
 * approval outcomes (ManuallyApproved, AutoApproved, AskForPermission, Rejected, Deferred) by
 * updating the running query state message and showing or dismissing the waiting-for-input
 * notification.
 */
internal class UpdateQueryStateApprovalCollector(
  private val controller: ComposeTimelineControllerImpl,
  private val handler: ToolHandlerWithApproval,
  private val tool: Tool<*>,
) {
  suspend operator fun invoke(status: UserApprovalProvider.ApprovalStatus?) {
    when (status) {
      null -> {}
      UserApprovalProvider.ApprovalStatus.ManuallyApproved,
      UserApprovalProvider.ApprovalStatus.AutoApproved -> {
        AgentNotificationService.dismissWaitingForUserInput(controller.project)

        // A non-null handler.message always wins. Otherwise WriteFileTool and ReplaceTextTool
        // share the writing text, ReadFileTool gets the reading text, and any other tool gets the
        // generic running-tool text.
        val message =
          handler.message
            ?: when (tool) {
              is WriteFileTool,
              is ReplaceTextTool ->
                SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.writing")
              is ReadFileTool -> SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.reading")
              else -> SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.runningTool")
            }

        controller.updateRunningQueryStateMessage(message)
      }
      is UserApprovalProvider.ApprovalStatus.AskForPermission -> {
        val message =
          handler.message
            ?: if (controller.studioBotFlags.isPermissionModelEnabled) {
              SmlBundle.message(
                "sml.studiobot.timeline.queryState.isRunning.waitingForPermission"
              )
            } else {
              SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.waitingForAcceptReject")
            }

        controller.updateRunningQueryStateMessage(message)

        // The notification is raised after the message is updated, and a later approved status
        // dismisses it through the branch above.
        AgentNotificationService.notifyWaitingForUserInput(controller.project)
      }
      // These outcomes leave the current message and the notification exactly as they were.
      UserApprovalProvider.ApprovalStatus.Rejected,
      UserApprovalProvider.ApprovalStatus.Deferred -> {}
    }
  }
}
