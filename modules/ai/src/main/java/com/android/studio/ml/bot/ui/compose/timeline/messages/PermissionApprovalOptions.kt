package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

// The parts of 003 PermissionApprovalPanel's option rows: what a click on an option, a link of the
// heading or "Manage" does, and how an option is drawn.

/** A link of the question's heading opens through the request's own opener, else in the browser. */
internal fun markdownLinkHandler(approvalOptions: PermissionRequest.ApprovalOptions): (String) -> Unit = { url ->
  val opener = approvalOptions.detailsOpener
  if (opener != null) opener(url) else BrowserUtil.browse(url)
}

/** Choosing an option applies it (storing a state where the option says so) and hands its decision on. */
internal fun optionOnClick(
  approvalOption: PermissionRequest.ApprovalOption,
  onChoice: (PermissionDecision) -> Unit,
): () -> Unit = { onChoice(approvalOption.decision(approvalOption)) }

/**
 * "Manage ..." would open the agent's permission settings; that page (003 PermissionSettingsUi) is not built, so the
 * link only logs what it would show.
 */
@Suppress("UNUSED_PARAMETER")
internal fun manageClick(
  approvalOptions: PermissionRequest.ApprovalOptions,
  onChoice: (PermissionDecision) -> Unit,
): () -> Unit = {
  Logger.getInstance(PermissionRequest::class.java).info("No permission settings page to show ${approvalOptions.permission.id} on")
}

@Composable
internal fun optionLabel(approvalOption: PermissionRequest.ApprovalOption, text: String, enabled: Boolean) {
  Text(
    text,
    modifier = Modifier.testTag("permission.option.${approvalOption.label}"),
    color = if (enabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled,
  )
}

/** The default option is the filled button; the others are outlined. */
@Composable
internal fun optionButton(isDefault: Boolean, onClick: () -> Unit, enabled: Boolean, label: @Composable () -> Unit) {
  if (isDefault) {
    DefaultButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { label() }
  } else {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { label() }
  }
}

@Composable
internal fun optionHint(text: String) {
  Text(text)
}
