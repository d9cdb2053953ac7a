package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.intellij.openapi.project.Project
import kotlinx.serialization.KSerializer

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

  /**
   * How the tool is described to the model: by default its [ToolDescription] annotation, or the
   * one a tool builds itself.
   */
  val toolDescription: ToolDescription
    get() = this::class.java.getAnnotation(ToolDescription::class.java) ?: ToolDescription(summary = name)

  /**
   * A human-readable description of what the tool does. By default it is built from
   * [toolDescription] and the tool's [ToolResult] annotation.
   */
  val description: String
    get() {
      val annotation = toolDescription
      val result = getToolResult()
      return listOf(annotation.summary, annotation.invoke, annotation.description, annotation.instructions, result?.description ?: "")
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    }

  /** What a call's result holds, as told to the model: by default the tool's [ToolResult] annotation. */
  fun getToolResult(): ToolResult? = this::class.java.getAnnotation(ToolResult::class.java)

  /** How the argument [argumentName] is described to the model; null: by its [ToolArgument] annotation, if any. */
  fun getToolArgument(argumentName: String): ToolArgument? = null

  /** The icon shown beside a call of this tool. */
  val icon: ToolIcon
    get() = BasicToolIcon.EXECUTE

  /** Returns a user-friendly string to display when the tool is called. */
  fun getDisplayText(args: Args): String = "Agent called tool: $name"

  /** The text shown while a call runs. */
  fun getRunningDisplayText(args: Args): String = getDisplayText(args)

  /** The text shown once a call has finished. */
  fun getCompletedDisplayText(args: Args): String = getDisplayText(args)

  /** Returns a user-friendly status message to display the progress of the tool. */
  val statusMessage: String?
    get() = null

  /** The id under which a call's payload is stored (a tool that shows a payload gives its own, with [payloadSerializer]). */
  val serializationId: String
    get() = name

  /** How a call's payload is stored; null: it is not. */
  val payloadSerializer: KSerializer<out ToolCallPayload<Args & Any>>?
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

  /** Restores a handler from a previous response and what was recorded with the call. */
  suspend fun restoreHandler(project: Project, args: Args, response: Response, metadata: ToolCallMetadata): ToolHandler? =
    restoreHandler(project, args, response)
}
