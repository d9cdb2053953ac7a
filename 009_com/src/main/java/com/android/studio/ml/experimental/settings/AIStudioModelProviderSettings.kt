/*
 * Manages the Google AI Studio entry in a list of model provider settings. On load it adds,
 * updates or removes that entry depending on a feature flag, reads the stored API key into the
 * entry, and may fill in default Gemini models. On save it writes the key back through the key
 * service and blanks it in the entry. The apiKeyLoadFailed flag links the two, so a load should
 * come before a save. fetchModels lists models through a registered Gemini chat provider, and the
 * info panel gets it as a callback.
 */
package com.android.studio.ml.experimental.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.experimental.GeminiChatModelProvider
import com.android.studio.ml.experimental.GeminiModels
import com.android.studio.ml.experimental.toModelDetails
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderSettings
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.SlowOperations
import icons.SmlIcons
import java.util.concurrent.Executor
import javax.swing.Icon

/**
 * The services are passed as lambdas, so each call looks up its instance when it runs rather than
 * when the object is built.
 */
@StabilityInferred(parameters = 0)
class AIStudioModelProviderSettings(
    private val geminiApiKeyService: () -> GeminiApiKeyService = { GeminiApiKeyService.getInstance() },
    private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
    private val backgroundExecutor: Executor =
        Executor { runnable ->
            ApplicationManager.getApplication().executeOnPooledThread(runnable)
        },
) : ModelProviderSettingsConfiguration {
    private val logger = Logger.getInstance(AIStudioModelProviderSettings::class.java)

    // Set by the latest loadDefaultSettings call. It tells saveSettings not to overwrite a stored
    // key it could not read with an empty one.
    private var apiKeyLoadFailed = false

    override val supportedProviderType: ProviderType = ProviderType.AI_STUDIO
    override val icon: Icon = SmlIcons.AiActionProvider

    override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {
        val hardcodedSetting =
            if (studioBotFlags().isBringYourOwnKeyEnabled) {
                ProviderDetails(
                    description = "Google AI Studio",
                    providerType = ProviderType.AI_STUDIO,
                    providerData = AIStudioProviderData(),
                )
            } else {
                null
            }

        if (hardcodedSetting != null) {
            // Keeps an existing stored entry, so its model list and timestamp survive, and
            // refreshes only its description and missing data.
            val storedAiStudioProvider = providerDetails.find { it.providerType == ProviderType.AI_STUDIO }

            // Ensure the provider still exists in the list.
            if (storedAiStudioProvider == null) {
                providerDetails.add(hardcodedSetting)
            } else {
                // always override the description
                storedAiStudioProvider.description = hardcodedSetting.description
                if (storedAiStudioProvider.providerData == null) {
                    storedAiStudioProvider.providerData = hardcodedSetting.providerData
                }
            }

            // Looks the entry up again so it is found whether it was just added or already stored;
            // it cannot be null here.
            val aiStudioProvider = providerDetails.find { it.providerType == ProviderType.AI_STUDIO }

            // Fetch the stored API key
            val remoteData = AIStudioProviderData()

            SlowOperations.knownIssue("b/444260855").use {
                geminiApiKeyService()
                    .runCatching {
                        // A missing key is treated as an empty string, so it still counts as
                        // success and clears apiKeyLoadFailed.
                        getGeminiApiKey() ?: ""
                    }.onSuccess {
                        apiKeyLoadFailed = false
                        remoteData.apiKey = it

                        // best effort to load some useful default models
                        if (it.isNotBlank()) {
                            // Seeds models only for an entry never updated (timestamp -1) with no
                            // models. For example, a new entry with a non-blank key gets Gemini
                            // 2.5 Pro, Flash and Flash Lite, while an entry with any other
                            // timestamp or any model keeps its list.
                            if (aiStudioProvider?.lastUpdatedTimestamp == -1L && aiStudioProvider.modelList.isEmpty()) {
                                aiStudioProvider.modelList =
                                    listOf(
                                        GeminiModels.GEMINI_2_5_PRO,
                                        GeminiModels.GEMINI_2_5_FLASH,
                                        GeminiModels.GEMINI_2_5_FLASH_LITE,
                                    ).map { it.config.toModelDetails(true) }.toMutableList()
                            }
                        }
                    }.onFailure {
                        apiKeyLoadFailed = true
                        logger.warn("Failed to fetch API key", it)
                    }

                // Runs on both success and failure, so the entry always ends up with fresh data
                // and any key left in the old data is dropped.
                aiStudioProvider?.providerData = remoteData
            }
        } else {
            // Remove the entry from the list if feature is disabled
            providerDetails.removeIf { it.providerType == ProviderType.AI_STUDIO }
        }
    }

    override fun saveSettings(providerDetails: MutableList<ProviderDetails>) {
        val storedAiStudioProvider = providerDetails.find { it.providerType == ProviderType.AI_STUDIO }

        storedAiStudioProvider?.let {
            val data = it.providerData as? AIStudioProviderData
            // The key is persisted only through the key service. A missing provider data or null
            // key writes an empty string, unless the stored key could not be read on load.
            val apiKey = data?.apiKey ?: ""
            // Example: if load failed and the key is still empty, nothing is written. If load
            // failed but the user typed a key, that key is saved.
            if (!(apiKeyLoadFailed && apiKey.isEmpty())) {
                geminiApiKeyService().setGeminiApiKey(apiKey)
            }

            // Clear the key from the stored provider details
            data?.apiKey = ""
        }
    }

    override fun providerInfoUiConfiguration(
        getCurrentProvider: () -> ProviderDetails?,
        refreshParentUi: () -> Unit,
        project: Project,
        disposable: Disposable,
    ) = AIStudioProviderInfoPanel(supportedProviderType, getCurrentProvider, this::fetchModels)

    // The wrong provider data type throws, and the catch turns that into Result.failure. The early
    // return inside try gives an empty success when no Gemini chat provider is registered.
    override suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> =
        try {
            val aiStudioProviderData =
                providerDetails.providerData as? AIStudioProviderData
                    ?: throw RuntimeException(
                        "Unexpected provider data for gemini: ${providerDetails.providerData}",
                    )
            val geminiModelProvider =
                ChatModelProvider.providers().filterIsInstance<GeminiChatModelProvider>().firstOrNull()
                    ?: return Result.success(emptyList<ModelDetails>())
            Result.success(geminiModelProvider.fetchModelsFromBackend(aiStudioProviderData.apiKey))
        } catch (e: Exception) {
            Result.failure(e)
        }

    // Matches a persisted settings tag by the simple class name of AIStudioProviderData and
    // returns null for any other tag.
    override fun canHandleProviderSettingsTag(tagName: String): Class<out ProviderSettings>? =
        if (tagName == AIStudioProviderData::class.simpleName) AIStudioProviderData::class.java else null
}
