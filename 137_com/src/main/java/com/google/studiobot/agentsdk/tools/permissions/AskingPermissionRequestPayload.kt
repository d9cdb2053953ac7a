/*
 * Adds to a permission payload the approval choices offered and a way to hand back the chosen
 * decision.
 */
package com.google.studiobot.agentsdk.tools.permissions

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest

interface AskingPermissionRequestPayload : PermissionRequestPayload {
  fun sendPermissionDecision(decision: PermissionDecision)
  val approvalOptions: List<PermissionRequest.ApprovalOptions>?
}
