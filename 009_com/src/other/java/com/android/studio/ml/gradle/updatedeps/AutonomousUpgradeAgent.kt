/*
 * Runs a two-phase dependency upgrade agent. On the first invocation it runs a refactoring tool
 * that applies the dependency update through a stored continuation, emitting the tool call and its
 * response into the content stream. Only if that step reports no error does it build an
 * instruction prompt and hand it to a tool-using LLM agent, which builds the project, reads
 * release notes and fixes code. Later invocations forward the caller's prompt straight to the same
 * LLM agent. An atomic flag chooses the phase, so the initial upgrade path is entered at most once
 * per instance.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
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
 * The continuation is handed to the refactoring tool, which performs the update; the tool set is
 * given to the LLM agent for the later build-and-fix loop.
 */
class AutonomousUpgradeAgent(
  val updateDepsContinuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
  private val tools: Set<Tool<*>>,
) : Agent {
  override val isEnabled = true

  /**
   * Created once on first use and shared by both phases, so follow-up turns reuse the same agent.
   * The release notes tool is always added to the caller's tools.
   */
  private val llmAgent by lazy {
    LlmAgent(
      tools = tools + ReleaseNotesTool(),
      streaming = true,
    )
  }

  /**
   * Records whether the initial upgrade path has already been entered.
   */
  private val hasRunInitialUpgrade = AtomicBoolean(false)

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ): Flow<Content> {
    return flow {
      // The check runs when the returned flow is collected, not when run is called, so an
      // uncollected flow leaves the flag false. Only one collector can win compareAndSet, even
      // under concurrency. On this first path the caller's prompt is ignored, and the generated
      // prompt is used instead.
      if (hasRunInitialUpgrade.compareAndSet(false, true)) {
        emitAll(initialAgentRun(context, model, runConfig, thinkingConfig))
      } else {
        emitAll(llmAgent.run(context, model, prompt, runConfig, thinkingConfig))
      }
    }
  }

  private fun initialAgentRun(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ): Flow<Content> = flow {
    // Stays null unless the refactoring step reports no error; null selects the failure message
    // below.
    var refactoringResponse: String? = null

    // emitAll collects the whole refactoring flow before returning, so the callback has already
    // run by the time refactoringResponse is read.
    emitAll(runRefactoringTool(context) { refactoringResponse = it })

    // On success, the response text is passed as the updatedDependencies argument of the public
    // run overload. emitAll returns Unit, so the elvis branch only runs when the response is null.
    refactoringResponse
      ?.let { emitAll(run(context, model, runConfig, thinkingConfig, it)) }
      ?: emit(
        Content.TextContent(
          "The initial dependency update failed, so the agent cannot proceed."
        )
      )
  }

  private fun runRefactoringTool(
    context: InvocationContext,
    onSuccess: (String) -> Unit,
  ): Flow<Content> = flow {
    val refactoringTool = UpdateDepsRefactoringTool()
    // The continuation is stored in the tool context's custom data before the handler is created,
    // so the handler can find it under the tool's key.
    val toolContext = ToolContext.create(context.project, context)
    toolContext.customContext.putUserData(
      UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY,
      updateDepsContinuation,
    )
    val handler =
      refactoringTool.createHandler(toolContext, NoArgs)

    // The call is emitted before the handler runs, so consumers see the invocation ahead of its
    // result.
    val functionCall =
      Content.FunctionCall(refactoringTool.name, emptyMap(), refactoringTool, handler)
    emit(functionCall)

    // Any exception becomes an error response, so the flow still emits a FunctionCallResponse
    // instead of failing.
    val response =
      try {
        handler.handle()
      } catch (e: Exception) {
        Response.error(e.message ?: e.toString(), Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

    // Status text wins over error text, with an empty string as the fallback. With a null status
    // and error "boom", the text is "boom". With both null, it is "", and since there is no error,
    // "" is also what onSuccess receives.
    val responseText = response.status ?: response.error ?: ""
    emit(
      Content.FunctionCallResponse(
        functionCall,
        responseText,
        status = response.executionStatus.toFunctionCallResponseStatus(),
      )
    )

    // If the refactoring failed, we can't proceed.
    response.error ?: onSuccess(responseText)
  }

  /**
   * Public entry that skips the refactoring step. It takes the dependency summary directly and
   * starts the LLM agent with a prompt built from it.
   */
  fun run(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
    updatedDependencies: String,
  ): Flow<Content> = flow {
    // Notifies the user before the LLM agent begins its build-and-fix loop.
    emit(Content.TextContent("Updated project; now verifying if it builds.\n\n"))
    val initialPrompt = createInitialPrompt(context, updatedDependencies)
    emitAll(llmAgent.run(context, model, initialPrompt, runConfig, thinkingConfig))
  }

  override val managesOwnPromptHistory: Boolean
    get() = super.managesOwnPromptHistory

  /**
   * Builds a single user message that embeds the dependency summary, then validates the result
   * against the context-sharing setting.
   */
  private fun createInitialPrompt(
    context: InvocationContext,
    updatedDependencies: String,
  ): Prompt {
    val project = context.project
    val prompt = PromptBuilderImpl(project)
      .apply {
        userMessage {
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
      }
      .build()
    // A prompt that uses files as context requires context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    // Throws IllegalStateException when any message used files while context sharing is not
    // allowed for the project. A prompt that used no files passes, whatever the setting.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    return prompt
  }
}
