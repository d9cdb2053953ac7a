package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project

/**
 * Represents a tool that the agent can use to interact with the IDE or the outside world.
 *
 * A tool has a name, a description, and a handler that defines its behavior. The handler is created
 * using a [ToolContext], which provides access to the IDE environment.
 *
 * @param Args The type of arguments that the tool accepts.
 */
interface Tool<Args> {
  /** A unique identifier for the tool. */
  val name: String

  /** A human-readable description of what the tool does. */
  val description: String

  /** Returns a user-friendly string to display when the tool is called. */
  fun getDisplayText(args: Args): String = "Agent called tool: $name"

  /** Returns a user-friendly status message to display the progress of the tool. */
  val statusMessage: String?
    get() = null

  /**
   * Creates a handler for this tool.
   *
   * The handler encapsulates the logic to be executed when the tool is invoked.
   */
  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /**
   * Restores a handler for this tool from a previous response.
   *
   * This is used to re-create the state of a tool's execution from a saved state.
   */
  fun restoreHandler(project: Project, args: Args, response: Response): ToolHandler? = null
}
