package com.google.aiplugin.agents.permissions

import com.intellij.openapi.application.ApplicationManager

/**
 * Keeps the user's permission choices for the running IDE: one [PermissionSettings] that every
 * checker reads and "Always allow"/"Never allow" write.
 */
class PermissionPersistence {
  private val settings = PermissionSettings()

  fun loadPermissionSettings(): PermissionSettings = settings

  fun storePermissionSettings(settings: PermissionSettings) {
    if (settings !== this.settings) {
      this.settings.idToState.clear()
      this.settings.idToState.putAll(settings.idToState)
    }
  }

  companion object {
    private val fallback by lazy { PermissionPersistence() }

    fun getInstance(): PermissionPersistence =
      ApplicationManager.getApplication()?.getService(PermissionPersistence::class.java) ?: fallback
  }
}
