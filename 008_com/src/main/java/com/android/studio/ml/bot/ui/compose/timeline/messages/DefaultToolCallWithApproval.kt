/*
 * Renders one tool call in the agent timeline, with permission state shown when the permission
 * model flag is on. The first overload keeps a controller for the handler, collects the handler's
 * state and passes approve and reject callbacks to the second overload. The second overload reads
 * the approval status and either shows the plain tool call view or the view with a permission
 * message, which can come with an approval panel. The permission message view works out the title
 * and icon from the chunk and adds an icon and label that depend on the status.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.agent.getToolDisplayText
import com.android.studio.ml.bot.ui.compose.components.agent.icon
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.permissions.PermissionDecision

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Suppress("DEPRECATION")
@Composable
fun DefaultToolCallWithApproval(
  chunk: ComposeChunk.ToolCall<*>,
  toolHandler: ToolHandlerWithApproval,
  modifier: Modifier =  Modifier,
) {
  // Keyed on toolHandler, so recomposition reuses one controller per handler and a new handler
  // gets a fresh one.
  val controller = remember(toolHandler) { DefaultToolCallWithApprovalController(toolHandler) }
  // collectAsState subscribes to the handler's state, so each new approval status recomposes the
  // overload below.
  DefaultToolCallWithApproval(
    toolHandler.state.collectAsState(),
    { controller.onApproval() },
    { controller.onRejection() },
    chunk,
    modifier)
}

/**
 * Redirects to [DefaultToolCall] or [ToolCallWithPermissionMessage] depending on the tool state.
 */
@Suppress("DEPRECATION")
@Composable
fun DefaultToolCallWithApproval(
  state: State<ToolStateWithApproval>,
  onApproval: () -> Unit,
  onRejection: () -> Unit,
  chunk: ComposeChunk.ToolCall<*>,
  modifier: Modifier = Modifier
) {
  val approvalStatus = state.value.approvalStatus
  // With no status yet, or with the flag off, the code takes the plain branch at the end and never
  // asks the user anything.
  if (approvalStatus != null && StudioBotFlags.getInstance().isPermissionModelEnabled) {
    when (approvalStatus) {
      UserApprovalProvider.ApprovalStatus.AutoApproved,
      UserApprovalProvider.ApprovalStatus.ManuallyApproved -> {
        DefaultToolCall(chunk)
      }
      is UserApprovalProvider.ApprovalStatus.AskForPermission -> {
        // A null missingPermissions means nothing is left to grant, so the tool is shown normally
        // and onApproval is called from composition itself, with no user input. This happens on
        // each recomposition while the status stays AskForPermission.
        if (approvalStatus.missingPermissions == null) {
          DefaultToolCall(chunk)
          onApproval()
        } else {
          ToolCallWithPermissionMessage(approvalStatus, chunk)
          // The panel's choice is turned into a callback: Approved calls onApproval and Denied
          // calls onRejection. ASK changes nothing, so the panel stays until the handler's status
          // changes.
          PermissionApprovalPanel(approvalStatus, onChoice = { decision ->
            when (decision) {
              is PermissionDecision.Approved -> onApproval()
              is PermissionDecision.Denied -> onRejection()
              PermissionDecision.ASK -> {}
            }
          })
        }
      }
      // Rejected and Deferred show the tool with a status label but no panel, so the user has
      // nothing left to answer.
      UserApprovalProvider.ApprovalStatus.Rejected,
      UserApprovalProvider.ApprovalStatus.Deferred -> {
        ToolCallWithPermissionMessage(approvalStatus, chunk)
      }
    }
  } else {
    DefaultToolCall(chunk)
  }
}

/**
 * When the current [ToolCall]'s approval has not granted pending permissions, this will show the
 * tool call with a status message indicating why it's not running.
 */
@Suppress("DEPRECATION")
@Composable
internal fun ToolCallWithPermissionMessage(approval: UserApprovalProvider.ApprovalStatus, chunk: ComposeChunk.ToolCall<*>) {
  // Precondition: only these three statuses may reach this view. The assert is only checked when
  // JVM assertions are enabled.
  assert(approval == UserApprovalProvider.ApprovalStatus.Rejected ||
         approval == UserApprovalProvider.ApprovalStatus.Deferred ||
         approval is UserApprovalProvider.ApprovalStatus.AskForPermission)

  // If we hadn't already run the tool we need to display it from the args bc the response
  // hasn't come yet
  val displayText = remember(chunk) {
    // Remembered per chunk. If building the display text throws for any reason, the title falls
    // back to the tool's name.
    try {
      getToolDisplayText(
        chunk.tool,
        chunk.parsedArgs,
        chunk.response
      )
    } catch (e: Exception) {
      chunk.tool.name
    }
  }

  // Tools with no icon of their own get the generic tool-call icon.
  val toolIcon = chunk.tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic)

  ToolCallContainer(
    contentPadding = PaddingValues(0.dp),
    content = {
      Row(
        modifier = Modifier.fillMaxWidth().padding(6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {

        // weight(1f) gives the title all the width the status row leaves, so the status stays at
        // its natural size.
        ToolIconAndTitle(
          toolIcon,
          displayText,
          true,
          modifier = Modifier.padding(start = 2.dp).weight(1f),
          true
        )

        // Minimum spacing between title and run status if there's not enough space
        Spacer(Modifier.width(5.dp))

        Row (
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Rejected shows an error icon with "Permission denied", and AskForPermission shows a
          // warning icon with "Permission required". Any status not listed renders nothing here.
          when (approval) {
            UserApprovalProvider.ApprovalStatus.Rejected,
            is UserApprovalProvider.ApprovalStatus.AskForPermission -> {
              val icon = KeyedIcon(if (approval == UserApprovalProvider.ApprovalStatus.Rejected) {
                AllIconsKeys.General.Error
              } else {
                AllIconsKeys.General.Warning
              })
              KnownIcon(icon, modifier = Modifier.size(16.dp))
              Text(
                if (approval == UserApprovalProvider.ApprovalStatus.Rejected) {
                  "Permission denied"
                } else {
                  "Permission required"
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = JewelTheme.typography.medium
              )
            }
            // Deferred shows only a localized label in the info text colour, with no icon.
            UserApprovalProvider.ApprovalStatus.Deferred -> {
              Text(
                SmlBundle.message("sml.studiobot.timeline.agent.tool.status.deferred"),
                color = JewelTheme.globalColors.text.info,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = JewelTheme.typography.medium
              )
            }
            else -> {}
          }
        }
      }
    }
  )
}
