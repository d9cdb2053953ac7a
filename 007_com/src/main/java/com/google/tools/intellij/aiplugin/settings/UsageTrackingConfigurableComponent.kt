/*
 * Contributes a collapsible settings section, hidden when running in Android Studio, with one
 * checkbox bound to the usage tracker's enabled flag. When admin telemetry is blocked, the
 * checkbox is disabled and its comment shows the blocked message. Otherwise the comment shows the
 * privacy policy text plus an optional tier notice, and link clicks go to UserTierService. setupUi
 * must run before showUi or hideUi, because it assigns the row they toggle.
 */
package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

class UsageTrackingConfigurableComponent : ConfigurableContributor.SectionConfigurableContributorComponent {
  override val title: String = SmlIjBundle.message("ai.plugin.settings.usage.tracking")

  override val isCollapsible: Boolean = true

  /**
   * Both conditions must hold, so Android Studio hides the section even when the parent check
   * would show it.
   */
  override fun isVisible(invoker: ConfigurableContributor.Invoker): Boolean = super.isVisible(invoker) && !PluginInfoUtil.isRunningInAndroidStudio()

  override fun setupUi(builder: Panel) {
    with(builder) {
      row = row {
        checkBox(SmlIjBundle.message("ai.plugin.settings.sharing.usage.data"))
          .comment(
            if (UsageTrackerService.getInstance().isAdminTelemetryBlocked)
              SmlIjBundle.message("ai.plugin.settings.usage.tracking.blocked")
            else
              SmlIjBundle.message("ai.plugin.settings.google.privacy.policy") + showAdditionalPrivacyNotice(),
            action = { service<UserTierService>().handlePrivacyNoticeHyperlink(it) },
          )
          .bindSelected(
            { UsageTrackerService.getInstance().isEnabled() },
            { UsageTrackerService.getInstance().setEnabled(it) },
          )
          .enabled(!UsageTrackerService.getInstance().isAdminTelemetryBlocked)
      }
    }
  }

  /**
   * Returns an empty string unless the onboarding flag is on, the tier state is Ready and
   * showNotice is exactly true; a null showNotice counts as false.
   */
  private fun showAdditionalPrivacyNotice(): String {
    if (!service<FeatureFlagsService>().tierAwareOnboardingEnabled()) return ""
    val tierState = service<UserTierService>().currentState.value
    return when {
      tierState !is UserTierService.State.Ready -> "" // We don't have the information
      tierState.currentUserTier.privacyNotice.showNotice == true ->
        SmlIjBundle.message("ai.plugin.settings.google.privacy.policy.userTier", tierState.currentUserTier.name, "aiplugin://showPrivacyNotice")
      else -> ""
    }
  }

  override fun update() {
    super.update()
  }

  /**
   * Assigned only in setupUi; calling showUi or hideUi first throws because the property is
   * lateinit.
   */
  private lateinit var row: Row

  override fun showUi() {
    row.visible(true)
  }

  override fun hideUi() {
    row.visible(false)
  }
}
