package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor
import com.intellij.openapi.project.Project

/** Adds the usage tracking section ([UsageTrackingConfigurableComponent]) to the AI Assistant settings page. */
class UsageTrackingConfigurableContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributor.ConfigurableContributorComponent> =
    listOf(UsageTrackingConfigurableComponent())
}
