/*
 * Supplies the product branding for Gemini in Android Studio: localized text from SmlBundle for
 * the product name, greetings, welcome message and status-bar prefix, sample queries for each
 * response mode, and the tier banner and tooltip chosen from flags and user info. The
 * bring-your-own-key message carries a link target, and clicks on it go through
 * onBringYourOwnKeyClick. That handler opens the model provider settings for the deep link and the
 * browser for any other URL. The class keeps no mutable state, and most getters re-read the bundle
 * on each access.
 */
package com.android.studio.ml.aida

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TierTooltipData
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.getSampleAgentModeQueries
import com.android.studio.ml.getSampleChatQueries
import com.android.studio.ml.templates.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.templates.modelproviders.OpenProviderSettings
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.Project

@StabilityInferred(parameters = 0)
class GeminiInStudioBranding : ProductBrandingProvider {
  /**
   * The markdown is formatted once, at construction, with the deep-link constant as its argument,
   * and the click lambda passes the clicked project and URL straight on to the handler.
   */
  override val bringYourOwnKeyMessage =
    BringYourOwnKeyMessage(
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.agentMode.bringYourOwnKey.markdown",
        StudioBotSettingsDeepLink,
      )
    ) { project, url ->
      onBringYourOwnKeyClick(project, url)
    }

  override val isPreview = true

  override val productName: String
    get() = SmlBundle.message("sml.aiplugin.product.name.default")

  override fun greetingSecondLine(responseMode: ResponseMode): String =
    when (responseMode) {
      ResponseMode.Chat -> SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.secondLine")
      ResponseMode.Agent ->
        SmlBundle.message("sml.studiobot.timeline.emptyState.agentMode.greeting.secondLine")
    }

  override val chatWelcomeMessage: String
    get() {
      // Read on every access, so the welcome text shows the version name of the running IDE.
      val version = ApplicationInfo.getInstance().versionName
      return SmlBundle.message("sml.studiobot.timeline.emptyState.instructions.html", version)
    }

  override fun sampleQueries(responseMode: ResponseMode): List<String> =
    when (responseMode) {
      ResponseMode.Chat -> getSampleChatQueries()
      ResponseMode.Agent -> getSampleAgentModeQueries()
    }

  override val releaseChannel: String? = null

  override val completionStatusProductPrefix
    get() = SmlBundle.message("sml.completion.statusBarWidget.displayName")

  override val documentationUrl: String
    get() = ""

  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
  ): String? {
    // The order of branches matters: with the G1 integration flag on (read from
    // StudioBotFlags.getInstance()), the tier name is returned as is, even if null, and the
    // business check is skipped. Only with the flag off does a business user get the enterprise
    // banner; everyone else gets no banner.
    return when {
      StudioBotFlags.getInstance().isG1IntegrationEnabled -> userInfo.tierName
      GeminiUserInfo.isBusiness(userInfo) -> SmlBundle.message("sml.studiobot.timeline.enterpriseBanner")
      else -> null
    }
  }

  override fun tierTooltip(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
  ): TierTooltipData? {
    // A tooltip is produced only when the flag is on and a tier name exists; a missing upgrade
    // path is passed as an empty string.
    if (!studioBotFlags.isG1IntegrationEnabled) {
      return null
    }
    val tierName = userInfo.tierName ?: return null
    return TierTooltipData(tierName, userInfo.upgradePath ?: "")
  }

  private fun onBringYourOwnKeyClick(project: Project?, url: String) {
    // Only an exact match with the deep-link target opens the provider settings with AI Studio
    // preselected; every other URL is opened in the browser.
    if (url == StudioBotSettingsDeepLink) {
      ModelProviderConfigurable.openSettings(
        project,
        OpenProviderSettings.WithProviderType(ProviderType.AI_STUDIO),
      )
    } else {
      BrowserUtil.browse(url)
    }
  }

}
// Link target in the bring-your-own-key message that opens the provider settings instead of a browser.
private const val StudioBotSettingsDeepLink = "StudioBotSettings"
