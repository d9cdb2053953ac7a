package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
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

/**
 * Maps each ToolExecutionStatus to the Content status of the same name, one to one. The when has
 * no else branch, so adding a ToolExecutionStatus constant breaks compilation until a case is
 * added here. Removing a Content constant also breaks it.
 */
fun Response.ToolExecutionStatus.toFunctionCallResponseStatus():
  Content.FunctionCallResponse.Status {
  return when (this) {
    Response.ToolExecutionStatus.UNKNOWN_RESPONSE_STATUS ->
      Content.FunctionCallResponse.Status.UNKNOWN_RESPONSE_STATUS
    Response.ToolExecutionStatus.OK -> Content.FunctionCallResponse.Status.OK
    Response.ToolExecutionStatus.ERROR_OCCURRED ->
      Content.FunctionCallResponse.Status.ERROR_OCCURRED
    Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND ->
      Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND
    Response.ToolExecutionStatus.ERR_FILE_INACCESSIBLE ->
      Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE
    Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT ->
      Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    Response.ToolExecutionStatus.ERR_IO_EXCEPTION ->
      Content.FunctionCallResponse.Status.ERR_IO_EXCEPTION
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    Response.ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT ->
      Content.FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT
    Response.ToolExecutionStatus.ERR_FILE_IS_DIRECTORY ->
      Content.FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY
    Response.ToolExecutionStatus.ERR_INVALID_LINE_RANGE ->
      Content.FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE
    Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    Response.ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
      Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL
    // Build outcomes keep their own statuses rather than folding into OK or ERROR_OCCURRED. A
    // build with errors therefore stays distinct from a tool that failed to run.
    Response.ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY
    Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS
    Response.ToolExecutionStatus.BUILD_FAILED -> Content.FunctionCallResponse.Status.BUILD_FAILED
    Response.ToolExecutionStatus.BUILD_INTERRUPTED ->
      Content.FunctionCallResponse.Status.BUILD_INTERRUPTED
    // Each Gradle error keeps its specific status, so the model can tell which lookup failed.
    Response.ToolExecutionStatus.GRADLE_ERR_NO_MODULES ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES
    Response.ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID
    Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT
    Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA
    Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL ->
      Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL
    Response.ToolExecutionStatus.INVALID_ARGUMENTS -> Content.FunctionCallResponse.Status.INVALID_ARGUMENTS
    Response.ToolExecutionStatus.INVALID_URL -> Content.FunctionCallResponse.Status.INVALID_URL
  }
}
