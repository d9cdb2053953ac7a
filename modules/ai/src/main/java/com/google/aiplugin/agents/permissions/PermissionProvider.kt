package com.google.aiplugin.agents.permissions

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Offers groups of permissions for the permission settings page. */
interface PermissionProvider {
  fun getPermissionGroups(projects: List<Project>): List<PermissionGroup>

  companion object {
    val EP_NAME: ExtensionPointName<PermissionProvider> =
      ExtensionPointName.create("com.google.aiplugin.permissionProvider")

    /** The groups of every registered provider, by their order. */
    fun getPermissionGroups(projects: List<Project>): List<PermissionGroup> =
      EP_NAME.extensionList.flatMap { it.getPermissionGroups(projects) }.sortedBy { it.order }
  }
}
