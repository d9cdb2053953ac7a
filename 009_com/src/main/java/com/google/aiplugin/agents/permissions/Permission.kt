package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext

/**
 * A permission the user grants or refuses, with the state it starts in. [match] tells the decision
 * its state gives for a request, or null when the request is not this permission's concern; a
 * permission written against the checker's [PermissionChecker.Context] overrides that form.
 */
abstract class Permission(
  val id: String,
  val displayName: String,
  val hint: String = "",
  val icon: ToolIcon,
) {
  abstract val defaultState: PermissionState

  /** The title of the permission's row on the settings page. */
  val name: String
    get() = displayName

  open fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? =
    match(PermissionChecker.Context(context.project, context.permissions), request, state)

  open fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision? = null

  override fun toString(): String = id
}
