/*
 * Keeps track of which chat model the IDE should use, based on one provider's state and the model
 * id stored in app settings. Each change in the provider's state, collected in the injected scope,
 * replaces the available-models map and picks the current model again. setChatModel saves the
 * choice to settings and then picks the current model again. Callers read both values through
 * read-only StateFlows.
 */
package com.google.tools.intellij.aiplugin.model

import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.APP)
class AipluginChatModelManager(private val cs: CoroutineScope) : ChatModelManager {
  private val logger = Logger.getInstance(AipluginChatModelManager::class.java)

  private val provider = AiPluginChatModelProvider(cs)

  private val _availableModels =
    MutableStateFlow<Map<String, ChatModelProviderState>>(emptyMap())
  override val availableModels = _availableModels.asStateFlow()

  private val _currentChatModel = MutableStateFlow<Model?>(null)
  override val currentChatModel = _currentChatModel.asStateFlow()

  init {
    provider.state.onEach {
      // The map holds one entry keyed by the provider's name, so each state replaces the previous
      // one rather than merging.
      _availableModels.value = mapOf(provider.name to it)
      updateCurrentModel()
    }.launchIn(cs)
  }

  override fun getCurrentChatModelOrDefault(): Model? {
    // Asks the provider for its default model without storing it when no current model has been
    // chosen.
    return _currentChatModel.value ?: provider.getModel(ModelId.Default(provider.name))
  }

  override fun setChatModel(modelId: ModelId) {
    // This must run before updateCurrentModel, which reads the id back from settings.
    StudioBotAppSettings.getInstance().chatModelId = modelId
    updateCurrentModel()
  }

  // Uses the model selected in settings, falling back to the first available config.
  private fun updateCurrentModel() {
    var model =
      StudioBotAppSettings.getInstance().chatModelId?.let { modelId -> provider.getModel(modelId) }

    // Reached when no id is saved or the provider returns null for it.
    if (model == null) {
      val state = provider.state.value
      // If the state is not Available or has no configs, model stays null and the current model is
      // cleared.
      if (state is ChatModelProviderState.Available) {
        model =
          state.configs.firstOrNull()?.let { modelConfig ->
            provider.getModel(ModelId.Default(modelConfig.providerClass))
          }
      }
    }

    _currentChatModel.value = model
  }
}
