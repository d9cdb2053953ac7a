package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * An interface for providing tools to the agent.
 *
 * Implementations of this interface can be registered via an extension point to contribute tools.
 */
interface ToolsProvider {
  /**
   * Returns the list of tools provided by this provider.
   *
   * @return A list of [Tool] instances.
   */
  fun getTools(): List<Tool<*>>

  companion object {
    val EP_NAME: ExtensionPointName<ToolsProvider> =
      ExtensionPointName("com.google.aiplugin.agentToolsProvider")

    /**
     * Returns a combined set of all tools from all registered [ToolsProvider] extensions.
     *
     * @return A set of all available [Tool] instances.
     */
    fun getTools(): Set<Tool<*>> {
      // Joins tools in provider registration order. toSet keeps the first of any equal tools and
      // keeps insertion order. Two tools with the same name that are not equal both stay.
      return ToolsProvider.EP_NAME.extensionList.flatMap { it.getTools() }.toSet()
    }
  }
}
