/*
 * Holds the project's conversations in creation order. Each created conversation is appended, and
 * callers get a snapshot copy that conversations created later do not change.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** The project's agent conversations, oldest first. */
class ConversationManager(private val project: Project) {
  /**
   * Copy-on-write, so appends from any thread don't disturb a snapshot taken while they happen.
   */
  private val conversations = CopyOnWriteArrayList<Conversation>()

  fun getConversations(): List<Conversation> = conversations.toList()

  fun createConversation(agentConfiguration: AgentConfiguration): Conversation =
    Conversation(project, agentConfiguration).also { conversations += it }

  companion object {
    fun getInstance(project: Project): ConversationManager = project.service()
  }
}
