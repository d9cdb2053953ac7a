package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/** Implementations of this interface can contribute components to settings panels. */
interface ConfigurableContributor {
  interface ConfigurableContributorComponent {
    /** Only displays the UI components when this returns `true`. */
    fun isVisible(invoker: Invoker) = true

    /** Builds the UI for the component. */
    fun setupUi(builder: Panel)

    /** Updates the UI of a component. */
    fun update() {}

    /** Shows the UI of the component. */
    fun showUi()

    /** Hides the UI of the component. */
    fun hideUi()
  }

  /**
   * Tells a component which settings panel is asking, so isVisible can show it on one panel and
   * hide it on the other.
   */
  enum class Invoker {
    STUDIO_BOT_SETTINGS,
    MODEL_PROVIDER_SETTINGS,
  }

  /** Gets a list of components for this [ConfigurableContributor]. */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  /**
   * Configurable component that is shown as the main component to control specific Gemini settings.
   */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent {
    /** An identifier for the group. */
    val groupId: String?
  }

  /** Configurable component that is shown as a section to control specific Gemini settings. */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    /** The title displayed for this section. */
    val title: String

    /** Whether the section can be collapsed or not. */
    val isCollapsible: Boolean
  }

  companion object {
    /**
     * This must match the extension point name the plugin declares, or no registered contributor
     * is found.
     */
    val EP_NAME =
      ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor")

    /**
     * Read on every access rather than cached, so contributors loaded or unloaded after startup
     * are picked up.
     */
    val contributors: List<ConfigurableContributor>
      get() = EP_NAME.extensionList
  }
}
