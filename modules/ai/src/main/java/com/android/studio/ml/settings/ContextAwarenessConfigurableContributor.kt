package com.android.studio.ml.settings

import com.android.studio.ml.ConfigurableContributor
import com.intellij.openapi.project.Project

/** Contributes the context sharing section ([ContextAwarenessConfigurableComponent]) to the assistant's settings page. */
class ContextAwarenessConfigurableContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributor.ConfigurableContributorComponent> =
    listOf(ContextAwarenessConfigurableComponent(project))
}
