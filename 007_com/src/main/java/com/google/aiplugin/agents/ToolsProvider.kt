package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * An interface for providing tools to the agent.
 *
 * Implementations of this interface can be registered via an extension point to contribute tools.
 * A provider gives either its tools ([getTools]) or its tool sets for a project ([getToolSets]).
 */
interface ToolsProvider {
  /**
   * Returns the list of tools provided by this provider.
   *
   * @return A list of [Tool] instances.
   */
  fun getTools(): List<Tool<*>> = getToolSets(null).flatMap { it.tools }

  /** The provider's tools for [project]; by default its [getTools]. */
  fun getTools(project: Project?): List<Tool<*>> = getTools()

  /** The provider's tools for [project] as sets; by default its [getTools] for [project] as one unnamed set. */
  fun getToolSets(project: Project?): List<ToolSet> = listOf(ToolSet(null, this.getTools(project)))

  companion object {
    val EP_NAME: ExtensionPointName<ToolsProvider> =
      ExtensionPointName("com.google.aiplugin.agentToolsProvider")

    /**
     * Returns a combined set of all tools from all registered [ToolsProvider] extensions.
     *
     * @return A set of all available [Tool] instances.
     */
    fun getTools(): Set<Tool<*>> = getTools(null)

    /** All registered tools, as the history and the slash commands read them. */
    @get:JvmName("getAllTools")
    val tools: Set<Tool<*>>
      get() = getTools()

    /** The tools of every registered provider's tool sets for [project], in registration order. */
    fun getTools(project: Project?): Set<Tool<*>> {
      // Joins tools in provider registration order. toSet keeps the first of any equal tools and
      // keeps insertion order. Two tools with the same name that are not equal both stay.
      return EP_NAME.extensionList.flatMap { provider -> provider.getToolSets(project).flatMap { it.tools } }.toSet()
    }
  }
}
