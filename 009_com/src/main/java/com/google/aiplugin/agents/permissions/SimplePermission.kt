/*
 * Models a permission with no parameters: a request either names this permission or it does not,
 * and the stored state carries one decision. match answers a request from the stored state.
 * SimplePermissionRequest, created by request(), builds a four-choice prompt whose Always and
 * Never choices write back to the permission store, so later match calls return the remembered
 * decision.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext

/** A basic permission. */
class SimplePermission(
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIcon,
  defaultState: SimplePermissionState = PermissionState.STATE_ASK
) : Permission(id, displayName, hint, icon) {
  override val defaultState: PermissionState = defaultState

  override fun match(
    context: ToolContext,
    request: PermissionRequest,
    state: PermissionState
  ): PermissionDecision? {
    // Returns the stored decision, which may itself be ASK, only when the request targets this
    // permission and the state is a SimplePermissionState. Null means this permission does not
    // apply.
    return if (request is SimplePermissionRequest && request.permission == this && state is SimplePermissionState) {
      state.decision
    } else {
      null
    }
  }

  class SimplePermissionRequest(val permission: SimplePermission) : PermissionRequest() {
    override fun displayName(): String {
      return "The agent wants permission to ${permission.displayName}"
    }

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      val project = context.project
      val permissions = context.permissions
      val icon = permission.icon
      val text =
        buildString {
          append("The agent wants permission to ${permission.displayName}.")
          appendRationale(context)

          append("\nAllow ${permission.displayName}?")
        }

      // Picking an option runs its lambda. Only Always and Never persist a new state through
      // updateState, so Only this time and Don't allow affect this request alone.
      val options =
        listOf(
          ApprovalOption(
            text = "Only this time",
            decision = { PermissionDecision.APPROVED },
          ),
          ApprovalOption(
            text = "Don't allow",
            decision = { PermissionDecision.DENIED },
          ),
          ApprovalOption(
            text = "Always allow",
            decision = {
              context.permissions.updateState(permission) { PermissionState.STATE_APPROVED }
              PermissionDecision.APPROVED
            },
          ),
          ApprovalOption(
            text = "Never allow",
            decision = {
              context.permissions.updateState(permission) { PermissionState.STATE_DENIED }
              PermissionDecision.DENIED
            },
          )
        )

      return ApprovalOptions(project, this, permission, permissions, icon, text, options = options)
    }

    override fun associatedPermissions(context: ToolContext): List<Permission> = listOf(permission)
  }

  fun request(): PermissionRequest = SimplePermissionRequest(this)
}
