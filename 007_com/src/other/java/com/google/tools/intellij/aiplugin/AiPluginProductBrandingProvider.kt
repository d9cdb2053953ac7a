/*
 * Supplies the product-facing text for the AI plugin's chat and completion UI, mostly by looking
 * up keys in SmlIjBundle so the wording lives in the resource bundle. Two kinds of values depend
 * on live services instead. The sample queries shrink to none when the active model provider
 * reports missing requirements. The tier banner and release channel come from UserTierService only
 * once its state is Ready, and are null before that.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.intellij.aiplugin.tier.UserTierService

class AiPluginProductBrandingProvider() : ProductBrandingProvider {
  override val isPreview = false
  override val productName: String
    get() = SmlIjBundle.message("aiplugin.product.name")

  // Delegates to the top-level declarations of this file's package.
  override val chatWelcomeMessage: String
    get() = com.google.tools.intellij.aiplugin.chatWelcomeMessage

  override val chatWelcomeInformation: ChatWelcomeInformation?
    get() = com.google.tools.intellij.aiplugin.chatWelcomeInformation

  override val agentModePreviewBanner: String
    get() = SmlIjBundle.message("aiplugin.timeline.agentModePreviewBanner.learnMore")

  /**
   * Chat mode reads the keys sampleQuery1 through sampleQuery4 by mapping over the range 1..count,
   * so a count of 0 gives an empty range and an empty list. Agent mode always returns its two
   * fixed queries, whatever the provider state is.
   */
  override fun sampleQueries(responseMode: ResponseMode): List<String> {
    // A null provider or null state is not MissingRequirements, so it falls to the else branch and
    // still yields 4 queries.
    val modelProviderState = ActiveModelProvider.getInstance().currentOrNull()?.getState()
    val totalSampleQueriesCount = when (modelProviderState) {
      is ModelProvider.State.MissingRequirements -> 0
      else -> 4
    }
    return when (responseMode) {
      ResponseMode.Chat -> (1..totalSampleQueriesCount).map { i -> SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery$i") }
      ResponseMode.Agent -> listOf(
        SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery1"),
        SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery2"))
    }
  }

  override val documentationUrl: String
    get() = "https://developers.google.com/gemini-code-assist/ui/docs"

  override val releaseNotesUrl: String
    get() = SmlIjBundle.message("aiplugin.release.notes.link")

  override val completionStatusProductPrefix: String
    get() = SmlIjBundle.message("aiplugin.completion.status.bar.prefix")

  override val experimentalNoticeHtml: String
    get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.html")

  override val experimentalNoticeMarkdown: String
    get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.markdown")

  override val signInText: String
    get() = SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")

  /**
   * Ignores both parameters. Returns the tier's name when the tier state is Ready and a current
   * tier is set, and null in any other state or when no tier is set.
   */
  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
  ): String? = (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)?.currentUserTier?.name

  override val bringYourOwnKeyMessage: BringYourOwnKeyMessage? = null

  /**
   * Follows the same Ready-only rule as the banner: it yields null while the tier state is
   * anything else or when no release channel is set.
   */
  override val releaseChannel: String?
    get() = (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)?.releaseChannel?.name
}
