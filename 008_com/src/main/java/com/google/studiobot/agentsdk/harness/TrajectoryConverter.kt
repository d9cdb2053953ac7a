package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.Response

/**
 * Utility for converting a [Trajectory] into a [ModelRequest] payload.
 *
 * This converter is responsible for mapping internal SDK execution steps back
 * into [ChatMessage] objects.
 */
object TrajectoryConverter {

  private const val IDE_CONTEXT_PREFIX = "<ide-context>\n"
  private const val IDE_CONTEXT_SUFFIX = "\n</ide-context>"

  /**
   * Converts a [Trajectory] into a [ModelRequest].
   *
   * @param trajectory The active trajectory containing execution steps.
   * @param generationConfig The generation configuration to use for the request.
   * @param includeAllSummaries Whether to convert the full history with every summary inline,
   *   instead of starting from the last compression step.
   * @return A [ModelRequest] built from the trajectory.
   */
  fun convert(
    trajectory: Trajectory,
    generationConfig: GenerationConfig,
    includeAllSummaries: Boolean = false,
  ): ModelRequest {
    val executionSteps = trajectory.executionSteps

    val lastCompressionStep = findLastCompressionStep(executionSteps, includeAllSummaries)
    val startIndex: Int = computeStartIndex(executionSteps, lastCompressionStep)
    val stepsToInclude = selectPromptSteps(executionSteps, includeAllSummaries, startIndex, lastCompressionStep)

    val promptComponents = convertStepsToPrompt(stepsToInclude, includeAllSummaries, lastCompressionStep)

    return ModelRequest(
      systemPrompt = promptComponents.systemPrompt,
      toolFunctions = promptComponents.toolDefinitions,
      chatMessages = promptComponents.messages,
      generationConfig = generationConfig,
    )
  }

  /**
   * Data carrier for LLM prompt components internal to the converter.
   *
   * @property systemPrompt The system-level instructions derived from SystemStep.
   * @property toolDefinitions The list of available tool functions from FunctionStepImpl.
   * @property messages The history of conversational turns.
   */
  private data class PromptComponents(
    val systemPrompt: String,
    val toolDefinitions: List<ToolFunction>,
    val messages: List<ChatMessage>,
  )

  /**
   * Finds the most recent [CompressionStep] unless all summaries are to be included.
   *
   * @param executionSteps The list of all execution steps.
   * @param includeAllSummaries When true, no compression step is used.
   * @return The last [CompressionStep] or null if history is to be included in full.
   */
  private fun findLastCompressionStep(
    executionSteps: List<Step>,
    includeAllSummaries: Boolean,
  ): CompressionStep? {
    /**
     * Returning null makes the start index 0 and keeps every step, with each summary handled
     * inline.
     */
    if (includeAllSummaries) return null
    val lastCompressionIdx = executionSteps.indexOfLast { it is CompressionStep }
    return if (lastCompressionIdx != -1) executionSteps[lastCompressionIdx] as CompressionStep else null
  }

  /**
   * Computes the starting index for the prompt history based on compression deltas.
   *
   * @param executionSteps The list of all execution steps.
   * @param lastCompressionStep The last compression step identified, if any.
   * @return The index of the first step to include in the LLM prompt.
   */
  private fun computeStartIndex(
    executionSteps: List<Step>,
    lastCompressionStep: CompressionStep?,
  ): Int {
    if (lastCompressionStep == null) return 0
    // This is the same index `findLastCompressionStep` located, since `lastCompressionStep` is
    // non-null only when it is the last compression step in this list.
    val lastCompressionIdx = executionSteps.indexOfLast { it is CompressionStep }
    // Keeps `delta` steps before the last compression step as well as the step itself. For
    // example, compression at index 10 with delta 3 starts at 7, so steps 7 to 10 and all later
    // steps are kept. A delta larger than the index clamps to 0.
    return (lastCompressionIdx - lastCompressionStep.delta).coerceAtLeast(0)
  }

  /**
   * Selects which steps should be included in the prompt.
   *
   * @param executionSteps The list of all execution steps.
   * @param includeAllSummaries Whether to keep every step regardless of compression.
   * @param startIndex The computed start index for history.
   * @param lastSummary The last compression step identified, if any.
   * @return The list of [Step] objects to be converted to prompt components.
   */
  private fun selectPromptSteps(
    executionSteps: List<Step>,
    includeAllSummaries: Boolean,
    startIndex: Int,
    lastSummary: CompressionStep?,
  ): List<Step> {
    return if (!includeAllSummaries && lastSummary != null) {
      // SYSTEM and FUNCTIONS steps are kept even before `startIndex`, so the system prompt and
      // tool list survive compression.
      executionSteps.filterIndexed { index, step ->
        step.type == StepType.SYSTEM || step.type == StepType.FUNCTIONS || index >= startIndex
      }
    } else {
      executionSteps
    }
  }

  /**
   * Iteratively converts a list of steps into prompt components.
   *
   * @param steps The list of steps to convert.
   * @param includeAllSummaries Whether compression steps are converted inline into summary messages.
   * @param lastSummary The last compression step identified, if any.
   * @return A [PromptComponents] containing the system prompt, tool definitions, and chat messages.
   * @throws IllegalStateException if a USER_LOG step is encountered.
   * @throws RuntimeException if a tool call step has not finished.
   */
  private fun convertStepsToPrompt(
    steps: List<Step>,
    includeAllSummaries: Boolean,
    lastSummary: CompressionStep?,
  ): PromptComponents {
    var systemPrompt = ""
    var toolDefinitions: List<ToolFunction> = emptyList()
    val contextContent = mutableListOf<String>()
    val messages = mutableListOf<ChatMessage>()

    // The latest summary is added before any other message, so it opens the chat history. Earlier
    // summaries are not sent.
    if (!includeAllSummaries && lastSummary != null) {
      appendSummaryMessages(messages, lastSummary, steps)
    }
    val numSteps = steps.size

    for (idx in 0 until numSteps) {
      val step: Step = steps[idx]

      when (step.type) {
        StepType.SYSTEM -> {
          // If several SYSTEM steps are present, the last one wins. The same applies to FUNCTIONS
          // below.
          systemPrompt = (step as SystemStep).text
        }
        StepType.FUNCTIONS -> {
          toolDefinitions = (step as FunctionStepImpl).functions
        }
        // Context text builds up across steps and is attached only to the next user query. Context
        // after the last user query never reaches the prompt.
        StepType.CONTEXT -> {
          contextContent.add((step as TextBaseStep).text)
        }
        StepType.USER_QUERY -> {
          step as UserQueryStep
          val references = step.payloads.filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
          if (references.isNotEmpty()) {
            contextContent.add("Consider the user query below with the following context:")
            references.forEach { contextContent.add(it.promptString) }
          }
          val ideContext =
            if (contextContent.isEmpty()) {
              null
            } else {
              // Example: context "A" and "B" with query "Q" give
              // "<ide-context>\nA\nB\n</ide-context>\n\nQ".
              contextContent.joinToString(
                separator = "\n",
                prefix = IDE_CONTEXT_PREFIX,
                postfix = IDE_CONTEXT_SUFFIX,
              )
            }
          // Cleared so each context block goes into exactly one user message.
          contextContent.clear()
          val text = buildString {
            if (ideContext != null) {
              append(ideContext)
              append("\n\n")
            }
            append(step.text)
          }
          appendMessage(messages, UserChatMessage(text = text, blobs = step.blobs))
        }
        StepType.MODEL_RESPONSE -> {
          step as ModelResponseStep
          // A response with no text is sent as an empty string.
          val text = step.text ?: ""
          val thought = step.thought
          appendMessage(
            messages,
            ModelChatMessage(
              text = text,
              toolCalls = step.toolCalls,
              thought = thought,
              thoughtSignature = step.thoughtSignature
            )
          )
        }
        StepType.TOOL_CALL -> {
          step as ToolCallStep
          val toolResponse =
            when (step.status) {
              // The error flag comes from the execution status, so a DONE step can still report an
              // error.
              StepStatus.DONE -> {
                val response = step.response ?: Response.success("OK")
                ToolResponse(
                  toolName = step.toolName,
                  id = step.id,
                  message = response.message ?: "",
                  blobs = response.blobs,
                  isError = response.executionStatus.isError,
                )
              }
              // Any blobs are dropped, and the response is always marked as an error. A default
              // message is used when none was recorded.
              StepStatus.INVALID -> {
                ToolResponse(
                  toolName = step.toolName,
                  id = step.id,
                  message = (step.response?.message ?: "Tool execution failed with an internal error."),
                  isError = true,
                  blobs = emptyList(),
                )
              }
              // An interrupted step must carry a message. A null message throws
              // NullPointerException here.
              StepStatus.INTERRUPTED -> {
                ToolResponse(
                  toolName = step.toolName,
                  id = step.id,
                  message = step.response?.message!!,
                  isError = true,
                  blobs = emptyList(),
                )
              }
              // Unfinished tool calls are not allowed. The whole conversion fails, so this may
              // only run once every tool call has settled.
              StepStatus.PENDING,
              StepStatus.PREPARING,
              StepStatus.WAITING_FOR_USER,
              StepStatus.RUNNING -> {
                throw RuntimeException(
                  "Trajectory being converted with Tool Call '${step.toolName}' " +
                    "in state: ${step.status}"
                )
              }
            }
          appendToolResult(messages, toolResponse)
        }
        // Without `includeAllSummaries`, compression steps are skipped here because the latest
        // summary was already prepended.
        StepType.COMPRESSION -> {
          if (includeAllSummaries) {
            step as CompressionStep
            // Only steps after this compression step decide whether it gets an acknowledgement.
            appendSummaryMessages(messages, step, steps.subList(idx + 1, steps.size))
          }
        }
        // USER_LOG steps must be filtered out by the caller. Passing one throws
        // IllegalStateException.
        StepType.USER_LOG, StepType.ERROR ->
          error(
            "Steps of type ${step.type} should not be passed to TrajectoryConverter"
          )
      }
    }

    return PromptComponents(systemPrompt, toolDefinitions, messages)
  }

  /**
   * Appends a summary and optional acknowledgement to the message list.
   *
   * @param messages The mutable list of chat messages to append to.
   * @param summary The [CompressionStep] containing the summary text.
   * @param upcomingSteps The list of steps following the compression step.
   */
  private fun appendSummaryMessages(
    messages: MutableList<ChatMessage>,
    summary: CompressionStep,
    upcomingSteps: List<Step>,
  ) {
    // The summary is sent as a user turn with no blobs.
    appendMessage(messages, UserChatMessage(summary.summary, emptyList()))
    if (shouldAddSummaryAcknowledgement(upcomingSteps)) {
      appendMessage(messages, ModelChatMessage("Got it. Thanks for the additional context!", emptyList(), null, null))
    }
  }

  /**
   * Determines if a model acknowledgement message should be added after a summary.
   *
   * @param upcomingSteps The list of steps following the compression step.
   * @return True if an acknowledgement should be added, false otherwise.
   */
  fun shouldAddSummaryAcknowledgement(upcomingSteps: List<Step>): Boolean {
    // Only the first step that is not a compression, SYSTEM or FUNCTIONS step decides. If none
    // exists, no acknowledgement is added. If it is a model response, none is added either, so two
    // model turns never sit next to each other.
    val step =
      upcomingSteps.firstOrNull {
        it !is CompressionStep &&
          it.type != StepType.SYSTEM &&
          it.type != StepType.FUNCTIONS
      } ?: return false
    return step.type != StepType.MODEL_RESPONSE
  }
}
