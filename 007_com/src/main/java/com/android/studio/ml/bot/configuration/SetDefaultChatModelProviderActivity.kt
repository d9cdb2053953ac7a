/*
 * On project startup, once per application, selects the first available Google AI Studio model
 * whose id contains 2.5-pro, but only when bring-your-own-key is enabled and a non-blank API key
 * is stored.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class SetDefaultChatModelProviderActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val picker = ChatModelPicker.getInstance()
    val modelIds: List<ModelId> = picker.availableModelIds()
    // The run-once id is used up whichever branch runs, so a key set after this startup never
    // triggers the switch.
    RunOnceUtil.runOnceForApp("set.chat.model.provider.canary4") {
      when {
        !StudioBotFlags.instance.isBringYourOwnKeyEnabled -> {}
        GeminiApiKeyService.instance.getGeminiApiKey().isNullOrBlank() -> {}
        else -> modelIds.firstOrNull { it.providerName == "google-aistudio" && it.id.contains("2.5-pro") }?.let(picker::setChatModel)
      }
    }
  }
}
