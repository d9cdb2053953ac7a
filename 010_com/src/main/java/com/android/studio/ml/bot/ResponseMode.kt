package com.android.studio.ml.bot

/**
 * How the assistant answers a query: as a chat reply, or as an agent that may call tools. Each mode
 * has its own timeline, tab ([displayName]) and history file ([identifier]).
 */
enum class ResponseMode(val displayName: String, val identifier: String) {
  Chat("Chat", "chat"),
  Agent("Agent", "agent"),
}
