/*
 * Holds private helpers for conversations: file names and a JSON Lines encoder for persisted
 * steps, a count of leading finished steps, the mapping between public and internal conversation
 * status, tagging of events raised by slash commands, a file move that prefers atomic replacement,
 * and two predicates for whether a step is final. computeConversationStatus and toInternal convert
 * in opposite directions, but internal status has no WAITING_FOR_USER, so that value is rebuilt
 * only from pending user requests.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString

private const val STEP_LISTS_V1_JSON: String = "steps.json"
private const val IN_PROGRESS_STEPS_JSON: String = "in_progress_steps.json"
private const val IMMUTABLE_STEPS_JSONL: String = "steps.jsonl"
private const val METADATA_JSON: String = "metadata.json"

/**
 * Encodes each step as one JSON line and ends the text with a newline, so steps A and B give A,
 * newline, B, newline, and a later chunk appended to the same text starts on its own line.
 */
private fun List<PersistableStep>.toJsonl(): String =
  joinToString("\n", postfix = "\n") { TopLevelConversation.json.encodeToString(it) }

/**
 * Computes the number of leading steps that will no longer change.
 *
 *   1. If there is a step that's not in a final state, its position is chosen as the first
 *      potentially dirty step.
 *   2. If all steps in the list are in a final state, the whole list is considered immutable.
 */
private fun List<PersistableStep>.getFirstImmutableStepCount() =
  indexOfFirst { !it.isFinalState() }.let { if (it == -1) size else it }

/**
 * Checks in priority order: a closed conversation stays CLOSED even with pending requests, and any
 * pending request outranks RUNNING; for example, RUNNING with one request gives WAITING_FOR_USER.
 */
internal fun computeConversationStatus(
  internalStatus: InternalConversationStatus,
  userRequests: Map<String, UserRequest<*>>,
): ConversationStatus =
  when {
    internalStatus == InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    userRequests.isNotEmpty() -> ConversationStatus.WAITING_FOR_USER
    internalStatus == InternalConversationStatus.RUNNING -> ConversationStatus.RUNNING
    else -> ConversationStatus.READY
  }

private fun ConversationStatus.toInternal(): InternalConversationStatus =
  when (this) {
    ConversationStatus.READY -> InternalConversationStatus.READY
    ConversationStatus.RUNNING -> InternalConversationStatus.RUNNING
    // With no internal waiting state this collapses to READY, and computeConversationStatus gives
    // back WAITING_FOR_USER only while the request map is non-empty.
    ConversationStatus.WAITING_FOR_USER -> InternalConversationStatus.READY
    ConversationStatus.CLOSED -> InternalConversationStatus.CLOSED
  }

/**
 * The when has no else branch, so every event subtype must be listed for this to compile; each
 * branch copies the event with fromSlashCommand set to true.
 */
private fun ConversationEvent.fromSlashCommand(): ConversationEvent =
  when (this) {
    is ConversationEvent.ModelInteractionFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ModelRequestFailed -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ModelRequestStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ModelResponseReceived -> this.copy(fromSlashCommand = true)
    is ConversationEvent.SkillLoadingFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.SkillLoadingStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandInvoked -> this.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.StepAdded -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallStatusChanged -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ToolLoadingFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ToolLoadingStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryCleared -> this.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryModified -> this.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryUpdaterFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.UserQueryFinished -> this.copy(fromSlashCommand = true)
    is ConversationEvent.UserQueryStarted -> this.copy(fromSlashCommand = true)
    is ConversationEvent.ConversationSaved -> this.copy(fromSlashCommand = true)
  }

private fun Path.moveAtomicallyTo(to: Path) {
  try {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  } catch (e: AtomicMoveNotSupportedException) {
    // Falls back to a plain replacing move when the filesystem rejects atomic moves, so the move
    // still completes.
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING)
  }
}

/**
 * Returns the list held before the call and leaves the flow holding an empty list, which its
 * collectors then observe.
 */
private fun <T> MutableStateFlow<List<T>>.getAndClear(): List<T> {
  val ret = value
  value = emptyList()
  return ret
}

/**
 * V1 decides finality from the step's status alone, while V2 asks the step itself.
 */
private val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { step -> step.status.isFinalState() }

private val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { step -> step.isFinalState() }
