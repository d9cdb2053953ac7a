/*
 * Tracks the user's chosen chat model and resolves it to a usable model. The choice is stored in
 * two places: the persisted settings and an in-memory flow. setChatModel writes both, but
 * currentChatModel reads only the settings. Provider models come from ChatModelProvider: fetched
 * once into availableModels when built with a scope, and fetched again on each availableModelIds
 * call.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementation of the [ChatModelPicker] interface.
 *
 * It initializes [_userSelectedModelFlow] with the persisted model ID from [StudioBotAppSettings]
 * and provides methods to get available models from all providers, updates the user-selected model
 * based on the persisted setting, and allows setting a new chat model.
 */
@StabilityInferred(parameters = 0)
internal class ChatModelPickerImpl(
    initialId: ModelId? = StudioBotAppSettings.getInstance().chatModelId
) : ChatModelPicker {
    /**
     * Seeded from the constructor argument, which defaults to the ID stored in settings, so
     * observers see the persisted choice before any setChatModel call.
     */
    private val _userSelectedModelFlow = MutableStateFlow(initialId)

    override val userSelectedModel: StateFlow<ModelId?> = _userSelectedModelFlow.asStateFlow()

    /**
     * Stays empty until the fetch launched by the scope constructor completes.
     */
    private val _availableModels = MutableStateFlow<Map<String, ChatModelProviderState>>(emptyMap())
    override val availableModels: StateFlow<Map<String, ChatModelProviderState>> = _availableModels.asStateFlow()

    /** As the application's service: fetches every provider's models once. */
    constructor(scope: CoroutineScope) : this() {
        // The fetch runs asynchronously, so the constructor returns before availableModels is
        // filled. Each provider's list is wrapped as Available, and no failure state is set here.
        scope.launch {
            _availableModels.value =
                ChatModelProvider.fetchModelsByProvider().mapValues { ChatModelProviderState.Available(it.value) }
        }
    }

    /**
     * Builds a fresh list on each call. The default ID comes first, and only when the active
     * provider has a current model, followed by each provider's models in fetch order.
     */
    override suspend fun availableModelIds(activeModelProvider: ActiveModelProvider) = buildList {
        if (activeModelProvider.currentOrNull() != null) add(defaultModelId)
        // A model with a null id makes requireNotNull throw IllegalArgumentException, which aborts
        // the whole list.
        ChatModelProvider.fetchModelsByProvider().forEach { (providerName, models) ->
            models.forEach { model ->
                add(
                    ModelId(
                        providerName = providerName,
                        id = requireNotNull(model.id),
                        displayName = model.displayName,
                        groupName = model.groupName,
                        isFeedbackSupported = model.isFeedbackSupported,
                    )
                )
            }
        }
    }

    /**
     * The default choice maps to the active provider's model. Any other choice is looked up by
     * provider and id. If that lookup finds nothing, it falls back to the default model with a
     * warning, and returns null with a second warning when there is no default either.
     */
    override fun currentChatModel(): ModelInfo? {
        val currentDefaultModel = ActiveModelProvider.getInstance().currentOrNull()?.model
        // Reads from settings, not the flow, so it matches userSelectedModel only because
        // setChatModel updates both.
        val userSelectedModelId = StudioBotAppSettings.getInstance().chatModelId

        return if (userSelectedModelId == defaultModelId) {
            currentDefaultModel?.let { model ->
                ModelInfo(modelId = defaultModelId, model = model)
            }
        } else {
            // On a hit, the stored displayName is replaced by the model's current config value.
            ChatModelProvider.model(
                    userSelectedModelId.providerName,
                    userSelectedModelId.id,
                )
                ?.let { userSelectedModel ->
                    ModelInfo(
                        modelId =
                            userSelectedModelId.copy(
                                displayName = userSelectedModel.config().displayName
                            ),
                        model = userSelectedModel,
                    )
                }
                ?: currentDefaultModel?.let { model ->
                    Logger.getInstance(ChatModelPickerImpl::class.java)
                        .warn(
                            "User selected model ($userSelectedModelId) is not available, using default model"
                        )
                    ModelInfo(
                        modelId = defaultModelId,
                        model = model,
                    )
                }
                    ?: null.also {
                        Logger.getInstance(ChatModelPickerImpl::class.java)
                            .warn("No chat model available")
                    }
        }
    }

    override fun setChatModel(modelId: ModelId) {
        // Settings are written before the flow, so anything reacting to the new flow value already
        // finds it persisted.
        StudioBotAppSettings.getInstance().chatModelId = modelId
        _userSelectedModelFlow.value = modelId
    }
}
