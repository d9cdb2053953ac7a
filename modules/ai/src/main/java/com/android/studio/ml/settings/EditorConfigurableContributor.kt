package com.android.studio.ml.settings

import com.android.studio.ml.ConfigurableContributor
import com.intellij.openapi.project.Project

/** Adds the editor section ([EditorComponent]) to the AI Assistant settings page. */
class EditorConfigurableContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributor.ConfigurableContributorComponent> =
    listOf(EditorComponent(project))
}
