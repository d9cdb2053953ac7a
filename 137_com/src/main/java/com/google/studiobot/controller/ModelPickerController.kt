/*
 * Keeps the available models and the selected model in two state flows, combines them into a
 * ModelPickerUiState for the UI, and updates them from UI events. The list starts from
 * ModelApiProvider.getModels() and is replaced once a coroutine in scope completes fetchModels().
 * The manage action opens a settings dialog on the EDT.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerUiState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ModelPickerController(
    val project: Project,
    val scope: CoroutineScope
) {
    /**
     * The chat's current models at construction, then every configured provider's once they are fetched.
     */
    private val availableModelsFlow = MutableStateFlow(ModelApiProvider.getModels())
    
    // Selected Model State
    private val _selectedModel = MutableStateFlow<ModelApi?>(ModelApiProvider.getModels().firstOrNull())
    val selectedModel: StateFlow<ModelApi?> = _selectedModel

    init {
        scope.launch {
            val models = ModelApiProvider.fetchModels()
            availableModelsFlow.value = models
            // A selection already made is kept, and the first fetched model is filled in only when
            // nothing was selected, for example when getModels() was empty.
            if (_selectedModel.value == null) _selectedModel.value = models.firstOrNull()
        }
    }
    
    /**
     * The state is recomputed whenever either flow changes, and Eagerly starts collecting at once,
     * so the Loading placeholder shows only until the first combined value.
     */
    val uiState = combine(availableModelsFlow, _selectedModel) { models, current ->
        val config = current?.config()
        val modelId = config?.id
        // The label falls back from display name to id, then to a fixed text when no model is
        // selected.
        val modelName = config?.displayName ?: modelId ?: "No model selected"
        
        val items = buildItems(models, modelId)
        ModelPickerUiState(
            selectedModelName = modelName,
            items = items,
            isEnabled = items.isNotEmpty()
        )
    }.stateIn(scope, SharingStarted.Eagerly, ModelPickerUiState("Loading...", emptyList(), false))

    fun handleEvent(event: ModelPickerEvent) {
        when (event) {
            is ModelPickerEvent.SelectModel -> {
                // The id is looked up only in the current list, so an unknown id leaves the
                // selection unchanged.
                val target = availableModelsFlow.value.find { it.config().id == event.modelId }
                if (target != null) {
                    _selectedModel.value = target
                }
            }

            is ModelPickerEvent.TriggerAction -> {
                if (event.actionId == "manage_models") {
                    scope.launch(Dispatchers.EDT) {
                        ShowSettingsUtil.getInstance().showSettingsDialog(project, "templates.modelproviders.configurable")
                    }
                }
            }
        }
    }

    private fun buildItems(models: List<ModelApi>, currentId: String?): List<ModelPickerItemUiState> {
        val list = mutableListOf<ModelPickerItemUiState>()
        
        // Group by provider preserving order
        val groups = models.groupBy { it.config().providerName ?: it.config().providerClass }
        
        // groupBy keys each model by provider name, else by provider class. For example, A1 and A2
        // from A and B1 from B give Header A, A1, A2, Divider, Header B, B1, Divider, then Manage
        // Models.
        var isFirst = true
        for ((provider, groupModels) in groups) {
            if (!isFirst) {
                list.add(ModelPickerItemUiState.Divider)
            }
            isFirst = false
            
            list.add(ModelPickerItemUiState.Header(provider))
            for (m in groupModels) {
                // A missing id becomes unknown, which is then used as both the item id and the
                // fallback name.
                val mId = m.config().id ?: "unknown"
                list.add(ModelPickerItemUiState.SelectableModel(
                    id = mId,
                    name = m.config().displayName ?: mId,
                    isSelected = mId == currentId
                ))
            }
        }
        
        // The divider before the action item is added only when model entries come before it, and
        // the action item is always last.
        if (list.isNotEmpty()) {
            list.add(ModelPickerItemUiState.Divider)
        }
        list.add(ModelPickerItemUiState.ActionItem("manage_models", "Manage Models..."))
        
        return list
    }
}
