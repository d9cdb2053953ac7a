@file:JvmName("PermissionApproval")

package com.google.aiplugin.agents

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

/**
 * Where [request] stands by the stored permissions: approved ones run ([ApprovalStatus.AutoApproved]),
 * denied ones don't ([ApprovalStatus.Rejected]), others ask the user with the request's options.
 */
fun ToolContext.getPermissionApproval(request: PermissionRequest): ApprovalStatus =
  when (permissions.getDecision(this, request)) {
    PermissionDecision.APPROVED -> ApprovalStatus.AutoApproved
    PermissionDecision.DENIED -> ApprovalStatus.Rejected
    else -> ApprovalStatus.AskForPermission(listOf(request.getApprovalOptions(this)))
  }

@JvmName("getPermissionApprovalFor")
fun getPermissionApproval(context: ToolContext, request: PermissionRequest): ApprovalStatus = context.getPermissionApproval(request)

/**
 * Asks the permission rules about [request] and, when they leave it to the user, waits for the
 * user's choice through the context's approval provider (with none, the call goes ahead as
 * before the permission model). [onStatus] hears each status, so the chat can show the question.
 */
suspend fun getAndWaitForPermission(
  context: ToolContext,
  request: PermissionRequest,
  alreadyChecked: Boolean = false,
  onStatus: (ApprovalStatus) -> Unit = {},
): ApprovalStatus {
  val initial = context.getPermissionApproval(request)
  onStatus(initial)
  if (initial is ApprovalStatus.Decision) return initial
  val decision = context.userApprovalProvider?.waitForApprovalDecision() ?: ApprovalStatus.AutoApproved
  onStatus(decision)
  return decision
}
