/*
 * The status starts as Deferred and reaches the chat through a StateFlow. setApprovalStatus
 * updates it and, on the first Decision, completes the deferred that waitForApprovalDecision and
 * waitForApproval suspend on.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The approval of one tool call that the chat sets: the call waits on [decision] until the user
 * (or an auto-approval) chooses.
 */
open class SettableApprovalProvider : UserApprovalProvider {
  val decision = CompletableDeferred<ApprovalStatus.Decision>()
  private val _status = MutableStateFlow<ApprovalStatus>(ApprovalStatus.Deferred)
  val status: StateFlow<ApprovalStatus> = _status.asStateFlow()

  override val approvalStatus: ApprovalStatus
    get() = _status.value

  fun setApprovalStatus(status: ApprovalStatus) {
    _status.value = status
    // CompletableDeferred keeps only its first value, so a later Decision changes the shown status
    // but not what waiters receive.
    if (status is ApprovalStatus.Decision) decision.complete(status)
  }

  override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision = decision.await()

  /**
   * Any decision other than Rejected counts as approved.
   */
  override suspend fun waitForApproval(): UserApprovalProvider.Approval =
    if (waitForApprovalDecision() == ApprovalStatus.Rejected) UserApprovalProvider.Approval.Rejected
    else UserApprovalProvider.Approval.Approved
}
