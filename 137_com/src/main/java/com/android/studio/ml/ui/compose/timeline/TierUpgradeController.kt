package com.android.studio.ml.ui.compose.timeline

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.IdeFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.http.client.utils.URIBuilder
import java.net.URISyntaxException

/** Controller for handling user tier upgrades. Requires disposal via [dispose]. */
@StabilityInferred(parameters = 0)
class TierUpgradeController(coroutineScope: CoroutineScope? = null) : Disposable {

  /**
   * With no injected scope, the fallback scope is created with this controller as its parent
   * disposable.
   */
  private val scope: CoroutineScope = coroutineScope ?: createCoroutineScope(this)

  /**
   * Handles a click on an upgrade link. Opens the URL in the browser and refreshes user tier
   * information when the application is reactivated.
   *
   * @param upgradeFlow The flow that user started the upgrade from.
   * @param url The URL to open for the upgrade.
   */
  fun onUpgradeLinkClick(upgradeFlow: UpgradeFlow, url: String) {
    // Tying the connection to this controller drops a listener still waiting for reactivation when
    // the controller is disposed. Each click opens its own connection.
    val connection = ApplicationManager.getApplication().messageBus.connect(this)
    connection.subscribe(
      ApplicationActivationListener.TOPIC,
      object : ApplicationActivationListener {
        override fun applicationActivated(ideFrame: IdeFrame) {
          // Use the injected or default scope
          scope.launch { GeminiUserInfoProvider.current().refreshUserInfo(upgradeFlow) }
          // Disconnecting after the first activation makes the refresh one-shot per click. Later
          // focus changes don't refetch user info.
          connection.disconnect()
        }
      },
    )
    val finalUrl = appendUrlCampaign(url, upgradeFlow)
    // In unit test mode no browser opens, but the activation listener is still registered.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      BrowserUtil.browse(finalUrl)
    }
  }

  override fun dispose() {
    // No-op: children registered with this Disposable are disposed along with it.
  }

  companion object {
    private const val UTM_SOURCE_PARAM = "utm_source"
    private const val UTM_CAMPAIGN_PARAM = "utm_campaign"
    private const val ANDROID_STUDIO_SOURCE = "android_studio"

    /**
     * Flows not listed map to an empty campaign, which appendUrlCampaign then leaves out.
     */
    fun UpgradeFlow.getUtmCampaign(): String {
      return when (this) {
        UpgradeFlow.SETTINGS -> "android_studio_settings"
        UpgradeFlow.MODEL_PICKER -> "android_studio_model_picker"
        UpgradeFlow.TIER_CHIP -> "android_studio_tier_chip"
        UpgradeFlow.EXHAUSTIVE_NOTIFICATION -> "android_studio_exhaustion_notifications"
        else -> ""
      }
    }

    /**
     * For SETTINGS, a URL with no query gains
     * "?utm_source=android_studio&utm_campaign=android_studio_settings". Existing query parameters
     * are kept.
     */
    fun appendUrlCampaign(url: String, upgradeFlow: UpgradeFlow): String {
      val utmCampaign = upgradeFlow.getUtmCampaign()
      return try {
        URIBuilder(url)
          .addParameter(UTM_SOURCE_PARAM, ANDROID_STUDIO_SOURCE).apply {
            // An empty campaign adds utm_source alone.
            if (utmCampaign.isNotEmpty()) {
              addParameter(UTM_CAMPAIGN_PARAM, utmCampaign)
            }
          }
          .build()
          .toString()
      } catch (e: URISyntaxException) {
        // A URL that doesn't parse is returned unchanged, with no UTM parameters.
        url
      }
    }
  }
}
