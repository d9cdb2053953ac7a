package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.DataValidator
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import javax.swing.JComponent

class ModelProviderConfigurable : ConfigurableWithId, Configurable.VariableProjectAppLevel, Disposable {
  private val settingsComponent: ModelProviderSettingsComponent = ModelProviderSettingsComponent()

  /** The provider type whose row [reset] selects (the page was opened to set it up); else the first row. */
  private var providerTypeToSelect: ProviderType? = null

  override fun createComponent(): JComponent? {
    return settingsComponent.panel
  }

  /**
   * Application-level settings, so one provider list serves every project.
   */
  override fun isProjectLevel(): Boolean {
    return false
  }

  override fun dispose() {
  }

  /**
   * Stable id; any code that opens this page by id depends on it.
   */
  override fun getId(): String {
    return "templates.modelproviders.configurable"
  }

  override fun getDisplayName(): String? {
    return SmlBundle.message("sml.studiobot.settings.modelProviders.display.name")
  }

  /**
   * Modified whenever the table's list and the persisted list are not equal.
   */
  override fun isModified(): Boolean {
    val state = loadState()
    val uiState = settingsComponent.state

    return uiState != state
  }

  override fun apply() {
    val state = settingsComponent.state
    // The list is checked by DataValidator before ModelDataStateManager saves it.
    DataValidator.execute(state)
    // Each provider type keeps its own settings (AI Studio's key goes to the key service).
    ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().forEach { it.saveSettings(state.toMutableList()) }
    ModelDataStateManager.saveState(state)
    // The model picker reloads its providers on a settings notification.
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
  }

  override fun reset() {
    val state = loadState()
    // Unsaved table edits are replaced by the persisted list, and the first row is selected again.
    settingsComponent.reset(state)
    providerTypeToSelect?.let(settingsComponent::select)
  }

  /** The saved providers, with each provider type's own rows and settings (e.g. AI Studio's, while its flag is on). */
  private fun loadState(): List<ProviderDetails> =
    ModelDataStateManager.getPersistedState().toMutableList().also { state ->
      ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().forEach { it.loadDefaultSettings(state) }
    }

  companion object {
    /** Opens this page in the settings ([settings] names what the caller wants set up there). */
    fun openSettings(project: Project?, settings: OpenProviderSettings) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, ModelProviderConfigurable::class.java) {
        it.providerTypeToSelect = (settings as? OpenProviderSettings.WithProviderType)?.providerType
      }
    }
  }
}
