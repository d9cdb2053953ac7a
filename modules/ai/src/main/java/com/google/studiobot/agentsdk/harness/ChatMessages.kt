package com.google.studiobot.agentsdk.harness

import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.ToolResponse

/** Adds [message] as the next turn of the conversation sent to the model. */
internal fun appendMessage(messages: MutableList<ChatMessage>, message: ChatMessage) {
  messages += message
}

/** Adds a tool's result after the model's turn that called it. */
internal fun appendToolResult(messages: MutableList<ChatMessage>, toolResponse: ToolResponse) {
  messages += toolResponse
}
