/*
 * Shows a tool handler's pending permission request as a panel of choice buttons, via three
 * overloads that each narrow the input. The first reads the handler's state flow and, when the
 * permission-model flag is on and the status asks for permission, passes the status to the second.
 * The second unwraps its missing-permissions list for the third, which draws each request. Every
 * choice goes through onChoice, and the first overload turns Approved or Denied into a new
 * approval status on the handler's approval provider.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.permissions.ExecutePermission
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.McpPermission
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.permissions.UrlPermission
import com.google.aiplugin.agents.tools.UserApprovalProvider
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun PermissionApprovalPanel(toolHandler: ToolHandlerWithApproval) {
  val handlerState by toolHandler.state.collectAsState()
  // Reading it through collectAsState recomposes the panel whenever the state changes.
  val approval = handlerState.approvalStatus
  // When the flag is off or the status is anything other than AskForPermission, this composable
  // emits nothing.
  if (StudioBotFlags.instance.isPermissionModelEnabled &&
    approval is UserApprovalProvider.ApprovalStatus.AskForPermission) {
    PermissionApprovalPanel(approval, onChoice = { decision ->
      when (decision) {
        is PermissionDecision.Approved -> {
          // With a null approvalProvider the safe call skips the update, so the choice has no
          // effect.
          toolHandler.approvalProvider?.setApprovalStatus(
            UserApprovalProvider.ApprovalStatus.ManuallyApproved)
        }

        is PermissionDecision.Denied -> {
          toolHandler.approvalProvider?.setApprovalStatus(
            UserApprovalProvider.ApprovalStatus.Rejected)
        }

        // Other decisions leave the approval status untouched.
        else -> {}
      }
    })
  }
}

@Composable
fun PermissionApprovalPanel(
  approval: UserApprovalProvider.ApprovalStatus.AskForPermission,
  onChoice: (PermissionDecision) -> Unit,
  modifier: Modifier = Modifier
) {
  val missingPermissions = approval.missingPermissions
  // A null list draws nothing, while an empty list still draws an empty Column.
  if (missingPermissions != null) {
    PermissionApprovalPanel(
      missingPermissions = missingPermissions, onChoice = onChoice, modifier = modifier)
  }
}

@Composable
fun PermissionApprovalPanel(
  missingPermissions: List<PermissionRequest.ApprovalOptions>,
  onChoice: (PermissionDecision) -> Unit,
  modifier: Modifier = Modifier
) {
  DisableSelection {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
      // key ties each request's composition state to its approvalOptions value rather than to its
      // position, so reordering the list keeps each request's state with it.
      missingPermissions.forEach { approvalOptions ->
        key(approvalOptions) {
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Markdown(
              markdown = approvalOptions.heading.trim(),
              onUrlClick = markdownLinkHandler(approvalOptions),
            )
            // This adds to the 8dp spacedBy gaps on each side, so the heading sits 8 + 4 + 8 =
            // 20dp above the options.
            Spacer(Modifier.size(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
              approvalOptions.options.forEach { approvalOption ->
                val text = approvalOption.label
                val tooltipText = approvalOption.hint
                // Collecting enabled per option redraws that button whenever its enabled flow
                // emits.
                val enabled by approvalOption.enabled.collectAsState()
                val onClick = optionOnClick(approvalOption, onChoice)
                val isDefault = approvalOption.default
                // An empty hint means the button is drawn without a Tooltip wrapper.
                val hasTooltip = tooltipText.isNotEmpty()
                // The label and button are wrapped in composable lambdas so the same button can be
                // placed inside the Tooltip or on its own without repeating the call.
                val optionLabel = @Composable { optionLabel(approvalOption, text, enabled) }
                val optionButton =
                  @Composable { optionButton(isDefault, onClick, enabled, optionLabel) }

                if (hasTooltip) {
                  Tooltip(tooltip = @Composable { optionHint(tooltipText) }) {
                    optionButton()
                  }
                } else {
                  optionButton()
                }
              }
            }
            // The 8dp padding on every side sets the "Manage" line apart from the option buttons
            // above it.
            Row(
              Modifier.padding(
                horizontal = 8.dp,
                vertical = 8.dp,
              ),
              horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // The permission's type picks the link wording, so a UrlPermission reads "Manage URL
              // permissions" and an unmatched type falls back to "Manage permissions".
              val desc = when (approvalOptions.permission) {
                is ExecutePermission -> "executable commands"
                is UrlPermission -> "URL permissions"
                is McpPermission -> "MCP permissions"
                is FilePermission -> "file permissions"
                else -> "permissions"
              }
              Text("Manage ")
              Link(
                text = desc,
                onClick = manageClick(approvalOptions, onChoice),
              )
            }
          }
        }
      }
    }
  }
}
