/*
 * Formats one info line for each start and end of a model or tool call; every method is open, so
 * subclasses can replace any of them.
 */
package com.google.aiplugin.agents.logs

import com.android.tools.idea.studiobot.TokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Writes an agent run's model calls and tool calls to the IDE log, one line each. */
open class AgentLogger(private val log: Logger = Logger.getInstance(AgentLogger::class.java)) {
  /**
   * The new count is the difference in message counts: 12 messages now against 9 before logs "3
   * new", and with no previous prompt every message counts as new.
   */
  open fun logModelCallStart(project: Project, callId: String, prompt: Prompt, previousPrompt: Prompt?) =
    log.info("model call $callId started: ${prompt.messages.size} messages (${(prompt.messages.size - (previousPrompt?.messages?.size ?: 0))} new)")

  open fun logModelCallEnd(
    project: Project, callId: String, prompt: Prompt, previousPrompt: Prompt?, error: Exception?, tokenUsage: TokenUsageMetadata?,
  ) = log.info("model call $callId ended" + (error?.let { ": failed: ${it.message}" } ?: "") + (tokenUsage?.let { ", $it" } ?: ""))

  open fun logToolCallStart(callId: String, name: String, args: Map<String, Any?>) = log.info("tool call $callId $name$args started")

  /**
   * An error replaces the response, so a failed call logs only the error's message.
   */
  open fun logToolCallEnd(callId: String, name: String, response: String?, error: Exception?) =
    log.info("tool call $callId $name ended" + (error?.let { ": failed: ${it.message}" } ?: ": $response"))

  open fun debug(message: String, details: String) = log.debug("$message: $details")
}
