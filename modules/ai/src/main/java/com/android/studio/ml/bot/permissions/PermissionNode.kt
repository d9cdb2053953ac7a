package com.android.studio.ml.bot.permissions

import com.google.aiplugin.agents.permissions.Permission
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.permissions.PermissionState

/** The edited state of one permission on the settings page, stored in [settings] on apply. */
class PermissionNode(val settings: PermissionSettings, val permission: Permission?) {
  var state: PermissionState? = stored()

  private fun stored(): PermissionState? = permission?.let { settings.getPermissionState(it) }

  fun reset() {
    state = stored()
  }

  fun hasChanged(): Boolean = state != stored()

  fun apply() {
    permission?.let { settings.set(it, state) }
  }
}
