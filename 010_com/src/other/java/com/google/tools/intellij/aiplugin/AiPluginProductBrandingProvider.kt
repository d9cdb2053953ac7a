/*
 * Supplies the chat UI's product branding: product name, welcome text, notices, sign-in label and
 * sample prompts, mostly read as localized messages from SmlIjBundle each time a property is
 * accessed. Sample prompts depend on the active model provider's state. The tier banner and
 * release channel come from UserTierService's current state and are null until that state is
 * Ready.
 */
package com.google.tools.intellij.aiplugin

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.intellij.aiplugin.tier.UserTierService

@StabilityInferred(parameters = 0)
class AiPluginProductBrandingProvider : ProductBrandingProvider {
  override val productName: String get() = SmlIjBundle.message("aiplugin.product.name")

  override val chatWelcomeMessage: String get() = getChatWelcomeMessage()

  override val chatWelcomeInformation: ChatWelcomeInformation? get() = getChatWelcomeInformation()

  override val agentModePreviewBanner: String
    get() = SmlIjBundle.message("aiplugin.timeline.agentModePreviewBanner.learnMore")

  override fun sampleQueries(responseMode: ResponseMode): List<String> {
    val modelProvider = ActiveModelProvider.getInstance().currentOrNull()
    // A null provider also counts as enabled, because a null state is not MissingRequirements;
    // only a provider reporting missing requirements turns samples off.
    val promptSamplesEnabled = modelProvider?.state !is ModelProvider.State.MissingRequirements

    val numQueries = if (promptSamplesEnabled) 4 else 0

    return when (responseMode) {
      // With numQueries 4 this yields keys sampleQuery1 through sampleQuery4; with 0 the range
      // 1..0 is empty, so Chat mode gets an empty list.
      ResponseMode.Chat -> (1..numQueries).map {
        SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery$it")
      }
      // Agent mode returns both agent sample queries whatever the model provider's state.
      ResponseMode.Agent -> {
        listOf(
          SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery1"),
          SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery2")
        )
      }
    }
  }

  override val documentationUrl: String get() = "https://developers.google.com/gemini-code-assist/ui/docs"

  override val releaseNotesUrl get() = SmlIjBundle.message("aiplugin.release.notes.link")

  override val isPreview: Boolean get() = false

  override val completionStatusProductPrefix get() = SmlIjBundle.message("aiplugin.completion.status.bar.prefix")

  override val experimentalNoticeHtml: String  get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.html")
  override val experimentalNoticeMarkdown: String  get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.markdown")

  override val signInText: String get() = SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")

  override val bringYourOwnKeyMessage: BringYourOwnKeyMessage? = null

  /**
   * The result depends only on the tier service: the current tier's name when the state is Ready,
   * otherwise null, including when Ready has no tier.
   */
  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): String? {
    return (UserTierService.instance.currentState.value as? UserTierService.State.Ready)?.currentUserTier?.name
  }

  /**
   * Same lookup as the tier banner, returning the release channel's name or null.
   */
  override fun getReleaseChannel(): String? {
    return (UserTierService.instance.currentState.value as? UserTierService.State.Ready)?.releaseChannel?.name
  }
}
