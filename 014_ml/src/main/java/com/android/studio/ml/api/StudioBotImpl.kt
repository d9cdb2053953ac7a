/*
 * Application-level entry point for the bot. Availability and the chat model are read from the
 * active model provider on every call, so they follow whichever provider is current. Chat and
 * AI-exclude services are looked up per project.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.experimental.GeminiModel
import com.android.studio.ml.experimental.GeminiModels
import com.android.tools.idea.studiobot.AiExcludeServiceImpl
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelType
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.APP)
internal class StudioBotImpl : StudioBot {

  /**
   * A fixed 22,000-character query limit exposed to callers; nothing in this class enforces it.
   */
  override val MAX_QUERY_CHARS: Int = 22_000

  override fun isAvailable() = ModelProvider.activeModelProvider().isReadyForUse

  /**
   * Whether project context may be shared is read from the app-wide settings, evaluated for the
   * given project.
   */
  override fun isContextAllowed(project: Project): Boolean = service<StudioBotAppSettings>().run {
    isContextSharingEnabled(project)
  }

  override fun chat(project: Project) = ChatServiceImpl.getInstance(project)
  override fun aiExcludeService(project: Project): AiExcludeServiceImpl = project.service()
  /**
   * The when is exhaustive over ModelType, so a new constant needs a branch here. Only CHAT
   * follows the active provider, while the two experimental types always map to fixed Gemini
   * models.
   */
  override fun model(project: Project, modelType: ModelType): Model = when (modelType) {
    ModelType.CHAT -> ModelProvider.activeModelProvider().model
    ModelType.EXPERIMENTAL_LONG_CONTEXT -> GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT)
    ModelType.EXPERIMENTAL_FLASH -> GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_FLASH)
  }
}
