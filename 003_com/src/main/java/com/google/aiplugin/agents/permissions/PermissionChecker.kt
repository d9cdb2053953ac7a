package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project

/**
 * Decides whether the agent's actions in [project] may run, from the user's stored permission
 * [settings], and stores the user's lasting choices.
 */
class PermissionChecker(val project: Project) {
  /** The project and checker that a request is judged in. */
  class Context(val project: Project, val checker: PermissionChecker)

  val settings: PermissionSettings
    get() = PermissionSettings.getPermissionSettings(project)

  fun getDecision(context: ToolContext, request: PermissionRequest): PermissionDecision = settings.getDecision(context, request)

  fun getDecision(context: Context, request: PermissionRequest): PermissionDecision =
    settings.getDecision(ToolContext(context.project, permissions = context.checker), request)

  /** Replaces [permission]'s state by what [stateMaker] makes of the current one, and stores it. */
  fun updateState(permission: Permission, stateMaker: (PermissionState?) -> PermissionState) {
    val settings = settings
    settings.saveTarget.set(permission, stateMaker(settings.get(permission)))
    settings.store()
  }
}
