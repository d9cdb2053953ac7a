package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * An extension point for third-party developers to integrate their tools into Code Assistance.
 *
 * Third-party developers must implement this interface and register it in their plugin.xml
 * to integrate their tools into Code Assistance. The implementation should be registered as an
 * extension for the `com.google.studiobot.agentsdk.toolsProvider` extension point.
 *
 * Example `plugin.xml` registration:
 * ```xml
 * <com.google.studiobot.agentsdk.toolsProvider implementation="com.example.MyToolsProvider"/>
 * ```
 *
 * This interface is responsible for providing access to custom [ToolSet]s that will be
 * available to the agent.
 */
interface ToolsProvider {
  companion object {
    /**
     * The extension point name.
     *
     * Third-party plugins should not interact with this directly; instead, they should provide an
     * implementation of [ToolsProvider].
     */
    val EP_NAME = ExtensionPointName<ToolsProvider>("com.google.studiobot.agentsdk.toolsProvider")

    /**
     * Asks every registered provider for this id and passes the non-null project through. At most
     * one provider may answer for a given id.
     */
    fun getInstance(project: Project, id: ToolSetId): ToolSet? {
      val toolMatches = EP_NAME.extensionList.mapNotNull { it.getInstance(project, id) }
      // When two or more providers return an instance, this throws instead of choosing one.
      if (toolMatches.size > 1) {
        throw RuntimeException("More than one ToolsProvider returned a valid instance for $id")
      }
      // If no provider is registered or none matches, the result is null.
      return toolMatches.firstOrNull()
    }
  }

  /**
   * Returns an instance of [ToolSet] for the given [id] to be integrated into
   * Code Assistance, or null if the provider does not provide a tool for this [id].
   *
   * Third party developers should implement this method to declare their custom [ToolSet]s that
   * should be integrated into Code Assistance. This includes any tool that queries project state,
   * modifies files, or otherwise interacts with the IDE.
   *
   * @param project The project instance for which the tool should be created, if any.
   * @return a [ToolSet] instance, or null if this provider does not supply a tool for the given
   *         id.
   */
  fun getInstance(project: Project?, id: ToolSetId): ToolSet?
}
