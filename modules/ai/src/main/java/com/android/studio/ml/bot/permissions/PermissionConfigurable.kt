/*
 * Settings page for agent permissions: createComponent builds a PermissionSettingsUi, and later
 * change checks, apply and reset go through it against the shared PermissionSettings.
 */
package com.android.studio.ml.bot.permissions

import com.google.aiplugin.agents.permissions.PermissionSettings
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** The agent permissions settings page; [setInitialData] names a permission to scroll to. */
class PermissionConfigurable : Configurable {
  private val settings = PermissionSettings.getPermissionSettings()
  private var ui: PermissionSettingsUi? = null
  private var initialPermissionId: String? = null

  fun setInitialData(permissionId: String?) {
    initialPermissionId = permissionId
  }

  override fun getDisplayName(): String = "Agent Permissions"

  override fun createComponent(): JComponent {
    val ui = PermissionSettingsUi(settings).also { this.ui = it }
    ui.reset(settings)
    // Selection comes after reset, so the loaded values are in place; setInitialData must be
    // called before the component is created.
    initialPermissionId?.let { ui.selectPermission(it) }
    return ui.getComponent()
  }

  override fun isModified(): Boolean = ui?.isModified(settings) ?: false

  override fun apply() {
    ui?.apply(settings)
  }

  override fun reset() {
    ui?.reset(settings)
  }

  override fun disposeUIResources() {
    ui?.let { Disposer.dispose(it) }
    // With ui cleared, isModified is false and apply and reset do nothing until the page is
    // created again.
    ui = null
  }
}
