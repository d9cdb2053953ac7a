package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.PermissionRequest

/** Interface to retrieve user approval/rejection choice for tool execution */
interface UserApprovalProvider {
  /** Result of wait: */
  enum class Approval {
    /** User approved */
    Approved,
    /** User rejected */
    Rejected
  }

  /** Wait for user to give approval to execute a tool */
  suspend fun waitForApproval(): Approval

  /**
   * Where a tool call's approval stands. A [Decision] ends the wait: approved by the user
   * ([ManuallyApproved]) or by the permission rules ([AutoApproved]), or [Rejected]. Until then the
   * call is [Deferred], or [AskForPermission] with the questions the user is shown.
   */
  sealed interface ApprovalStatus {
    sealed interface Decision : ApprovalStatus

    object ManuallyApproved : Decision

    object AutoApproved : Decision

    object Rejected : Decision

    object Deferred : ApprovalStatus

    data class AskForPermission(val missingPermissions: List<PermissionRequest.ApprovalOptions>?) : ApprovalStatus
  }

  /** The status now; a provider that only waits has none to tell until asked. */
  val approvalStatus: ApprovalStatus
    get() = ApprovalStatus.Deferred

  /** Waits for the user's choice as a decision. */
  suspend fun waitForApprovalDecision(): ApprovalStatus.Decision =
    if (waitForApproval() == Approval.Approved) ApprovalStatus.ManuallyApproved else ApprovalStatus.Rejected
}
