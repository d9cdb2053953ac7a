/*
 * Upgrades project dependencies in two phases and streams every step as content. First the
 * refactoring tool is invoked directly, without a model, and its call and response are both
 * emitted. The continuation passed in is placed in the tool context's custom data under the tool's
 * key before the handler is created from that context. The handler's status text then becomes the
 * dependency list in a prompt for an LLM agent that builds, fixes and syncs the project. An error
 * from the handler ends the flow before any model is called.
 */
package com.android.studio.ml.gradle.updatedeps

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
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.toFunctionCallResponseStatus
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class AutonomousUpgradeAgent(
  val updateDepsContinuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
) :
  Agent {
  override val isEnabled: Boolean = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> =
    flow {
      // Tools are collected here but used only in the second phase.
      val tools = ToolsProvider.getTools(context.project)
      val refactoringTool = UpdateDepsRefactoringTool()
      val toolContext = ToolContext.create(context.project, context)
      toolContext.customContext.putUserData(
        UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY,
        updateDepsContinuation
      )
      val refactoringHandler = refactoringTool.createHandler(
        toolContext, NoArgs
      )
      // The call has no arguments and is emitted before it is handled, so consumers see the
      // request before its response.
      val refactoringToolCall =
        Content.FunctionCall(refactoringTool.name, emptyMap(), refactoringTool, refactoringHandler)
      emit(refactoringToolCall)
      val response =
        try {
          refactoringHandler.handle()
        } catch (e: Exception) {
          Response(null, e.message ?: e.toString())
        }
      // Status wins over error, and an empty string is used when both are null. After an exception
      // the status is null, so the text is the exception's message, or its toString when there is
      // no message.
      val responseText = response.status ?: response.error ?: ""
      emit(
        Content.FunctionCallResponse(
          refactoringToolCall,
          responseText,
          response.executionStatus.toFunctionCallResponseStatus()
        )
      )

      // With an error, the model phase is skipped entirely.
      if (response.error != null) {
        // Stop early.
        return@flow
      }

      // The refactoring status text is passed on as the list of updated dependencies.
      emitAll(
        run(
          context,
          model,
          tools,
          runConfig,
          updatedDependencies = responseText
        )
      )
    }

  /**
   * Builds a fixed verification prompt around the given dependency text and delegates to an LLM
   * agent with the supplied tools plus a Gradle sync tool.
   */
  fun run(
    context: InvocationContext,
    model: Model,
    tools: Set<Tool<*>>,
    runConfig: RunConfig,
    updatedDependencies: String
  ):
    Flow<Content> =
    flow {
      // This text is emitted before the prompt is built or checked, so it appears even if the
      // context-sharing check below throws.
      emit(Content.TextContent("Updated project; now verifying if it builds.\n\n"))
      val project = context.project
      val prompt =
        PromptBuilderImpl(project)
          .apply {
            userMessage {
              text(
                """
|I have updated the following dependencies in my project:
|$updatedDependencies
|
|Use the gradle build tool to verify if the project still
|compiles. If it doesn't, attempt to fix it. Keep repeating
|this process until the project build successfully.
|
|When attempting to fix the project, remember that the goal
|is to adapt the source code to use the new APIs: do not
|just remove functionality to make the app compile. Instead,
|first think about what has changed in the library to cause
|a compilation failure, and what would be the ideal solution
|to keep all the existing functionality in the app working,
|but using the newer APIs.
|
|If the final build was successful, invoke the gradle sync
|tool to make sure the IDE state is synchronized to use
|the newer libraries.
|
|If all the issues could not be fixed after 15 iterations,
|the summarize the set of issues for the user. Do not trigger
|a sync in this situation.
      """
                  .trimMargin(),
                emptyList()
              )
            }
          }
          .build()
      // The prompt counts as using files if any chunk lists used files, or if a context message
      // holds a file the user did not attach.
      val usesFiles =
        prompt.messages.any {
          it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
            (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
        }
      // Throws IllegalStateException if any chunk uses files, or a context file the user did not
      // attach, while context sharing is disabled.
      check(
        !usesFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)
      ) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
      // The sync tool is added on top of the project tools because the prompt tells the model to
      // sync after a successful build.
      val baseAgent = LlmAgent(tools = tools + GradleSyncTool())
      emitAll(baseAgent.run(context, model, prompt, runConfig))
    }
}
