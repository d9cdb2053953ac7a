/*
 * Records a permission decision that starts as ASK, exposing it both as Compose state and through
 * a deferred that waiting code can await.
 */
package com.google.studiobot.agentsdk.tools.permissions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest

import kotlinx.coroutines.CompletableDeferred

class AskingPermissionRequestPayloadImpl(
  override val approvalOptions: List<PermissionRequest.ApprovalOptions>?,
  override val request: PermissionRequest,
) : AskingPermissionRequestPayload {

  override var decision: PermissionDecision by mutableStateOf(PermissionDecision.ASK)
    internal set

  internal val gate = CompletableDeferred<PermissionDecision>()

  override fun sendPermissionDecision(decision: PermissionDecision) {
    this.decision = decision
    // Only the first call completes the gate; later calls still change decision but leave the
    // awaited value unchanged.
    gate.complete(decision)
  }
}
