package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon

/**
 * A titled group of permissions on the permission settings page, in [order]; a group with a
 * [parent] is shown under it.
 */
data class PermissionGroup(
  val id: String,
  val icon: ToolIcon,
  val order: Int,
  val name: String,
  val description: String,
  val permissions: List<Permission>,
  val parent: PermissionGroup? = null,
) {
  /** The text shown under the group's name. */
  val details: String
    get() = description
}
