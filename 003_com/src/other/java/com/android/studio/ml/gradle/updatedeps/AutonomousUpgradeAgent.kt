/*
 * Runs a dependency-upgrade session as an agent whose output is a single stream of Content items.
 * The first collection of run does a fixed sequence: Gradle sync, then Gradle build, each with one
 * LLM-assisted repair attempt on build errors, then the upgrade refactoring, then a prompt that
 * asks the LLM to make the code compile against the new versions. Every later collection goes
 * straight to the wrapped LlmAgent with the caller's prompt. Tool calls and responses are emitted
 * as FunctionCall and FunctionCallResponse pairs, and each step's result is passed back through a
 * callback because a flow builder cannot return a value.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.gradle.buildsystem.GradleAssembleAllTool
import com.android.studio.ml.gradle.buildsystem.GradleSyncTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.toFunctionCallResponseStatus
import com.google.aiplugin.agents.tools.ToolContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * An agent that autonomously updates the dependencies and attempts to fix any build errors that arise.
 * It uses [runToolAndValidate] to run a Gradle Build or Sync, and attempts to fix any
 * compilation or Sync errors that occur.
 */
class AutonomousUpgradeAgent(
  val updateDepsContinuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
  private val tools: Set<Tool<*>>,
  private val refactoringTool: Tool<NoArgs> = UpdateDepsRefactoringTool(),
) : Agent {
  override val isEnabled: Boolean = true

  /**
   * Built on first use from the given tools plus a ReleaseNotesTool, with context sharing on; the
   * same instance serves the initial run, the repair attempts and all later runs.
   */
  private val llmAgent: LlmAgent by lazy {
    LlmAgent(
      tools = tools + ReleaseNotesTool(),
      enableContextSharing = true,
    )
  }

  /**
   * Guards the one-time initial path for this agent instance; it stays true even when the initial
   * run stops early.
   */
  private val hasRunInitialUpgrade = AtomicBoolean(false)

  /**
   * The returned flow is cold, so the choice between the two paths is made when it is collected,
   * not when run is called.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    // compareAndSet lets exactly one collection win, even when two start at once; that one ignores
    // the caller's prompt and builds its own.
    if (hasRunInitialUpgrade.compareAndSet(false, true)) {
      // Do an initial dependency update then finish validating if needed.
      emitAll(initialAgentRun(context, model, runConfig, generationConfig))
    } else {
      emitAll(llmAgent.run(context, model, prompt, runConfig, generationConfig))
    }
  }

  /**
   * The initial run of the agent when it was first invoked in this session. Responsible for:
   * <ol>
   *   <li>Validate that the current installation builds,</li>
   *   <li>Perform the initial library upgrade,</li>
   *   <li>Re-validate the initial library upgrade, and try to fix any errors.</li>
   * </ol>
   */
  private fun initialAgentRun(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    // A sync is done before the build.
    emit(Content.TextContent("Perform a Gradle Sync and Gradle Build before upgrading."))
    // One ToolContext is shared by the sync and the build; the refactoring step makes its own.
    val toolContext = ToolContext.create(context.project, context)
    // Stays null only if the callback never fires; a completed runToolAndValidate always calls it
    // once.
    var gradleSyncResponseContainer: Response? = null
    emitAll(
      runToolAndValidate(
        context,
        toolContext,
        GradleSyncTool(),
        model,
        runConfig,
        generationConfig,
      ) {
        gradleSyncResponseContainer = it
      },
    )
    // Any error on the last sync response stops the run, whether it came from the retry after a
    // repair or from an ERROR_OCCURRED result that was never retried.
    if (gradleSyncResponseContainer?.error != null) {
      emit(Content.TextContent("The Gradle Sync errors could not be fixed, so the agent cannot proceed."))
      return@flow
    }

    // The build runs only after the sync ended without an error, and it follows the same one-retry
    // rule.
    var gradleBuildResponseContainer: Response? = null
    emitAll(
      runToolAndValidate(
        context,
        toolContext,
        GradleAssembleAllTool(),
        model,
        runConfig,
        generationConfig,
      ) {
        gradleBuildResponseContainer = it
      },
    )
    if (gradleBuildResponseContainer?.error != null) {
      emit(Content.TextContent("The Gradle Build errors could not be fixed, so the agent cannot proceed."))
      return@flow
    }

    // Now we can do the initial dependency update.
    var initialRefactoringResponseContainer: String? = null
    // The callback fires only when the refactoring response has no error, so a null summary means
    // the update failed.
    emitAll(runRefactoringTool(context) { initialRefactoringResponseContainer = it })
    // Copied into a val so the null check can smart-cast it; a captured var cannot be smart-cast.
    val refactorSummary = initialRefactoringResponseContainer
    if (refactorSummary == null) {
      emit(Content.TextContent("The initial dependency update failed, so the agent cannot proceed."))
      return@flow
    }
    emit(Content.TextContent("Updated project; now verifying if it builds.\n\n"))

    // Let the LLM agent verify the build and fix any errors, based on the summary of the update.
    val prompt = createInitialPrompt(context, refactorSummary)
    // From here the LLM agent drives the build-and-fix loop described in the prompt, with the
    // refactoring summary as its list of updated dependencies.
    emitAll(llmAgent.run(context, model, prompt, runConfig, generationConfig))
  }

  /**
   * Runs [tool] on [toolContext] and emits its call and response. If the build finished with errors,
   * asks the LLM agent to fix them and runs [tool] once more.
   * [onCompletion] receives the last response of [tool].
   */
  private fun runToolAndValidate(
    context: InvocationContext,
    toolContext: ToolContext,
    tool: Tool<NoArgs>,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    onCompletion: (Response) -> Unit,
  ): Flow<Content> = flow {
    // A fresh handler is created for every call, including the retry after a repair.
    val toolHandler = tool.createHandler(toolContext, NoArgs)
    val toolFunctionCall = Content.FunctionCall(tool.name, emptyMap(), tool, toolHandler)

    emit(toolFunctionCall)
    // An exception from the tool becomes an ERROR_OCCURRED response, so the flow keeps emitting
    // instead of failing.
    val response =
      try {
        toolHandler.handle()
      } catch (e: Exception) {
        Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    // The displayed text falls back from status to error to an empty string, so a response with
    // neither still yields a FunctionCallResponse.
    emit(
      Content.FunctionCallResponse(
        toolFunctionCall,
        response.status ?: response.error ?: "",
        status = response.executionStatus.toFunctionCallResponseStatus(),
      )
    )
    // Only BUILD_FINISHED_WITH_ERRORS triggers a repair; success, ERROR_OCCURRED and any other
    // status go straight to the callback. For example, a sync that throws is never retried, and
    // its error response is what the caller checks.
    if (response.executionStatus != Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS) {
      onCompletion(response)
      return@flow
    }

    // The build failed. Hand over to the LLM agent to solve the issue.
    val prompt = createGradleErrorPrompt(context, response)
    emit(Content.TextContent("Attempting to fix the error."))
    // Exactly one LLM repair pass runs, however many tool calls it makes; there is no loop back to
    // it here.
    emitAll(llmAgent.run(context, model, prompt, runConfig, generationConfig))
    // Run the validator tool again and emit the response.
    emit(Content.TextContent("\nRevalidating the fix by running ${tool.name}."))
    // The second run's result is final: it is passed to onCompletion even if it still has build
    // errors, and the caller then decides whether to stop.
    val validatorToolHandler = tool.createHandler(toolContext, NoArgs)
    val validatorToolFunctionCall = Content.FunctionCall(tool.name, emptyMap(), tool, validatorToolHandler)
    emit(validatorToolFunctionCall)
    val validatorResponse =
      try {
        validatorToolHandler.handle()
      } catch (e: Exception) {
        Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    emit(
      Content.FunctionCallResponse(
        validatorToolFunctionCall,
        validatorResponse.status ?: validatorResponse.error ?: "",
        status = validatorResponse.executionStatus.toFunctionCallResponseStatus(),
      )
    )
    // Reached only on the repair path; the earlier return covers the first-run result.
    onCompletion(validatorResponse)
  }

  /**
   * Runs the refactoring tool once and reports its response text as the summary when the response
   * has no error.
   */
  private fun runRefactoringTool(context: InvocationContext, onSuccess: (summary: String) -> Unit): Flow<Content> = flow {
    val toolContext = ToolContext.create(context.project, context)
    // Puts the continuation into the tool context under the refactoring tool's key, so the tool
    // can reach it through that context.
    toolContext.customContext.putUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY, updateDepsContinuation)
    val toolHandler = refactoringTool.createHandler(toolContext, NoArgs)
    val refactoringToolCall = Content.FunctionCall(refactoringTool.name, emptyMap(), refactoringTool, toolHandler)

    emit(refactoringToolCall)
    val response =
      try {
        toolHandler.handle()
      } catch (e: Exception) {
        Response.error(e.message ?: e.toString(), Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    // The same text is shown to the user and handed to onSuccess, so on success the summary is the
    // tool's status string, or an empty string if it has none.
    val responseText = response.status ?: response.error ?: ""
    emit(
      Content.FunctionCallResponse(
        refactoringToolCall,
        responseText,
        status = response.executionStatus.toFunctionCallResponseStatus(),
      )
    )
    if (response.error == null) onSuccess(responseText)
  }

  /**
   * Builds the single user message for the post-upgrade LLM run, with the refactoring summary
   * inserted verbatim into the instructions.
   */
  private fun createInitialPrompt(context: InvocationContext, updatedDependencies: String): Prompt {
    val project = context.project
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // trimMargin removes everything up to and including each leading pipe, so the indentation
      // inside the code does not reach the model.
      text(
        """
              |# Primary Objective:
              |Adapt the project's source code to be compatible with the updated
              |dependencies.
              |
              |I have updated the following dependencies in my project:
              |$updatedDependencies
              |
              |## Task Workflow:
              |1.  Use the 'gradle_assemble_all' tool to verify if the project compiles.
              |2.  If the build fails (compilation errors in app or tests), use the
              |    'release_notes' tool to investigate dependency changes that could
              |    be the cause. Use this information to attempt a fix.
              |3.  Repeat this build-and-fix process until the project builds
              |    successfully.
              |4.  After a successful build, invoke the `gradle sync` tool to
              |    synchronize the IDE, report the final result of the sync,
              |    and stop.
              |5.  If all build issues cannot be fixed after 15 iterations,
              |    summarize the remaining issues and stop. Do not trigger a sync.
              |
              |## Core Mandates:
              |-   **API Adaptation:** When fixing compilation errors, your priority
              |    is to adapt the source code to use the new APIs. Do not simply
              |    remove functionality to make the app compile. First, analyze
              |    what has changed in the library to cause the failure, then
              |    implement the ideal solution using the newer APIs while
              |    preserving all existing functionality.
              |
              |-   **Release Notes:** If you want to find the changes in API of
              |    the updated dependencies, you can call the 'release_notes'
              |    tool to request for any release note documentation for the
              |    libraries whose update might have caused the build to fail.
              |
              |-   **Style & Structure:** Mimic the style (formatting, naming),
              |    structure, framework choices, and architectural patterns of
              |    existing code in the project.
              |
              |-   **Conventions:** Rigorously adhere to existing project conventions
              |    when reading or modifying code. Analyze surrounding code, tests,
              |    and configuration first.
              |
              |-   **Task Completion Signal:** Sending text content without a function
              |    call is interpreted as the final output and completes the task.
              |
              |-   **Autonomy:** Do not interrupt the process to ask for clarifying
              |    questions. You must proceed autonomously with the best available
              |    information.
      """
          .trimMargin(),
        emptyList(),
      )
    }
    // The file check runs on the built prompt, so it covers any files the builder attached, not
    // just the text passed in here.
    val prompt = promptBuilder.build()
    // A prompt that uses files as context may only be built when context sharing is allowed.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    // When no message uses files, usedAnyFiles is false and the check passes whatever the sharing
    // setting; otherwise sharing must be allowed or check throws IllegalStateException.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    return prompt
  }

  /**
   * Builds the repair request sent to the LLM when a sync or build finishes with errors, and
   * applies the same context-sharing check as createInitialPrompt.
   */
  private fun createGradleErrorPrompt(context: InvocationContext, response: Response): Prompt {
    val project = context.project
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // The Response is put into the text through string interpolation, so the model sees whatever
      // its toString produces.
      text(
        """
        |# Primary Objective:
        |Fix the Gradle errors.
        |
        |I noticed some Gradle Sync/Build errors in my project. Please fix them.
        |
        |Error: $response
      """
          .trimMargin(),
        emptyList(),
      )
    }
    val prompt = promptBuilder.build()
    // A prompt that uses files as context may only be built when context sharing is allowed.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    return prompt
  }
}
