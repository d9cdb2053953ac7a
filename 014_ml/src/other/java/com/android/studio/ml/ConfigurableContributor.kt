package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/**
 * Allows external plugins to contribute additional Configurables to the SML Conectivity. In
 * particular, this interface provides access to the Configurable's UI to allow for easy
 * integration with the existing code.
 *
 */
interface ConfigurableContributor {
  /**
   * Each ConfigurableContributorComponent should serve a unique purpose that fits one of the
   * following types:
   * 1. SectionConfigurableContributorComponent: This is a component that contributes an additional
   * section to the SML settings panel.
   * 2. MainConfigurableContributorComponent: This is a special component used to add settings to the
   * main SML multi-section panel.
   */
  interface ConfigurableContributorComponent {
    fun setupUi(builder: Panel)
    /**
     * Does nothing by default. Override it to refresh UI state after setupUi has run.
     */
    fun update() {}
  }

  /**
   * Used to contribute the section to the SML settings panel.
   */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    val title: String
    val isCollapsible: Boolean
    /**
     * Sections are shown unless an implementation overrides this to return false.
     */
    val isVisible: Boolean
      get() = true
  }

  /**
   * Used to contribute the sub-elements of an existing section.
   */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent

  /**
   * Returns a list of objects that can be used to configure UI elements in the SML settings panel.
   */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  companion object {
    // Plugins register their contributors under this extension point ID, so renaming it detaches
    // every existing registration.
    val EP_NAME =
      ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor")
    // The extension list is read again on each access rather than cached, so plugins loaded or
    // unloaded at runtime are picked up.
    val contributors: List<ConfigurableContributor>
      get() = EP_NAME.extensionList
  }
}
