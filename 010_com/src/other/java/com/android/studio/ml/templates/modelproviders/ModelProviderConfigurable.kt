/*
 * Builds the model-provider settings page and keeps it in step with the provider list that is
 * loaded and saved through the application-level ModelDataStateManager service. createComponent
 * makes a ModelProviderSettingsComponent whose child resources hang off the current disposable.
 * The platform then calls isModified, apply and reset against that component. disposeUIResources
 * tears the component down and installs a fresh disposable for the next createComponent.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.DataValidator
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/**
 * Configure the LLM Providers.
 */
class ModelProviderConfigurable(val project: Project) : ConfigurableWithId, Configurable.VariableProjectAppLevel {
  private var settingsComponent: ModelProviderSettingsComponent? = null
  /**
   * Recreated after each dispose, so the next settings component never registers under a parent
   * that is already disposed.
   */
  private var disposable = Disposer.newDisposable(ModelProviderConfigurable::class.simpleName!!)

  override fun createComponent(): JComponent {
    settingsComponent = ModelProviderSettingsComponent(disposable, project)
    return settingsComponent!!.panel
  }

  /**
   * Marks the page application-level, which fits the application-wide service used to load and
   * save state.
   */
  override fun isProjectLevel() = false

  override fun disposeUIResources() {
    Disposer.dispose(disposable)
    // Swapping in a new disposable lets a later createComponent succeed after the UI was closed
    // once.
    disposable = Disposer.newDisposable(ModelProviderConfigurable::class.simpleName!!)
    settingsComponent = null
  }

  override fun getId(): String = "templates.modelproviders.configurable"

  override fun getDisplayName(): String =
    SmlBundle.message("sml.studiobot.settings.modelProviders.display.name")

  override fun isModified(): Boolean {
    val persistedState = service<ModelDataStateManager>().loadState()
    val uiState = settingsComponent?.state
    // Equality of the two ProviderDetails lists decides the result. Before createComponent,
    // uiState is null.
    return uiState != persistedState
  }

  override fun apply() {
    settingsComponent?.state?.let { uiState ->
      DataValidator.execute(uiState)
      service<ModelDataStateManager>().saveState(uiState)
    }
  }

  override fun reset() {
    val persistedState = service<ModelDataStateManager>().loadState()
    settingsComponent?.reset(persistedState)
  }

  override fun getHelpTopic(): String = "org.jetbrains.android.studio/gemini/use-a-local-llm"
}
