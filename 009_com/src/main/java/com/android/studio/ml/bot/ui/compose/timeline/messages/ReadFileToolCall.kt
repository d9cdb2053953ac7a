/*
 * Renders a read-file tool call in the timeline as a row holding a "Read" icon and title, an
 * optional file-type icon, and a link that shows only the file's name and runs the handler's click
 * callback. When the permission-model flag is on, the handler's state flow also drives a status
 * badge after the link. For a pending request, it also shows an approval panel below the row, and
 * the user's decision there is written back to the handler's approval provider.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.read.ReadFileToolHandler
import java.io.File
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography
import androidx.compose.ui.text.style.TextOverflow

/**
 * Emits the row and the panel as siblings into the caller's layout, so the caller decides how the
 * two are placed relative to each other.
 */
@Composable
fun ReadFileTool(toolHandler: ReadFileToolHandler, modifier: Modifier = Modifier) {
  val filePath = toolHandler.args.absolutePath
  // Stays null until the handler publishes file info; while it is null, the file-type icon and its
  // spacer are left out.
  val fileInfo by toolHandler.fileInfo.collectAsState()
  Row(
    modifier = modifier.padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ToolIconAndTitle(AllIconsKeys.Actions.Preview, "Read", true)

    // Keeps the icon, link and badge out of any surrounding text selection.
    DisableSelection {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Needs both the file info and its icon to be non-null; otherwise the link sits directly
        // at the start of the inner row.
        fileInfo?.icon?.let {
          KnownIcon(it)
          Spacer(Modifier.width(4.dp))
        }
        val linkStyle = LocalLinkStyle.current
        // The link uses the content color, keeping the theme's pressed and hovered colors.
        val toolLinkColor = JewelTheme.contentColor
        // Only the pressed and hovered colors are read from these theme defaults.
        val linkColorsDefault = JewelTheme.linkStyle.colors
        val linkColors =
          LinkColors(
            content = toolLinkColor,
            contentDisabled = toolLinkColor,
            contentFocused = toolLinkColor,
            contentPressed = linkColorsDefault.contentPressed,
            contentHovered = linkColorsDefault.contentHovered,
            contentVisited = toolLinkColor,
          )

        // Only the last path segment is shown, so "/proj/app/Main.kt" appears as "Main.kt".
        Link(
          // TODO: Figure out how we can highlight the file path.
          text = File(filePath).name,
          onClick = toolHandler.onFileClick,
          style =
            LinkStyle(
              colors = linkColors,
              metrics = linkStyle.metrics,
              icons = linkStyle.icons,
              underlineBehavior = LinkUnderlineBehavior.ShowOnHover,
            ),
          textStyle = JewelTheme.typography.medium,
        )

        if (StudioBotFlags.instance.isPermissionModelEnabled) {
          val state =
            toolHandler.state.collectAsState().value
          // AskForPermission is matched by type and the other statuses by equality, so any
          // AskForPermission value gets the warning badge.
          when (state.approvalStatus) {
            UserApprovalProvider.ApprovalStatus.Rejected,
            is UserApprovalProvider.ApprovalStatus.AskForPermission -> {
              Spacer(Modifier.width(12.dp))
              // Rejected pairs the error icon with "Permission denied", and every AskForPermission
              // pairs the warning icon with "Permission required".
              val (icon, message) =
                if (state.approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
                  Pair(AllIconsKeys.General.Error, "Permission denied")
                } else {
                  Pair(AllIconsKeys.General.Warning, "Permission required")
                }
              KnownIcon(KeyedIcon(icon))
              Spacer(Modifier.width(4.dp))
              val style = Typography.medium()
              // The message stays on one line and is cut with an ellipsis when the row is too
              // narrow.
              Text(
                text = message,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style,
              )
            }
            // Approved statuses add nothing after the link.
            UserApprovalProvider.ApprovalStatus.AutoApproved,
            UserApprovalProvider.ApprovalStatus.ManuallyApproved -> {}
            UserApprovalProvider.ApprovalStatus.Deferred,
            null -> {
              // TODO: Show loading state
            }
          }
        }
      }
    }
  }

  if (StudioBotFlags.instance.isPermissionModelEnabled) {
    // Collects the same state flow as the row above, under the same flag check.
    val state = toolHandler.state.collectAsState().value
    val approvalStatus = state.approvalStatus
    // The panel appears only while the status is AskForPermission and receives that exact status
    // value.
    if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
      // Keyed on the handler, so the same lambda is reused across recompositions and rebuilt only
      // when a different handler is passed. Decisions other than APPROVED or DENIED change
      // nothing, and no call is made when approvalProvider is null.
      val onPermissionDecision: (PermissionDecision) -> Unit =
        remember(toolHandler) {
          { decision: PermissionDecision ->
            if (decision == PermissionDecision.APPROVED) {
              toolHandler.approvalProvider?.setApprovalStatus(
                UserApprovalProvider.ApprovalStatus.ManuallyApproved
              )
            } else if (decision == PermissionDecision.DENIED) {
              toolHandler.approvalProvider?.setApprovalStatus(
                UserApprovalProvider.ApprovalStatus.Rejected
              )
            }
          }
        }
      PermissionApprovalPanel(approvalStatus, onPermissionDecision)
    }
  }
}
