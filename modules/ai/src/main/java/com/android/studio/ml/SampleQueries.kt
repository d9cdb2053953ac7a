package com.android.studio.ml

/** The questions the chat's empty state suggests. */
fun getSampleChatQueries(): List<String> =
  (1..CHAT_SAMPLE_QUERIES).map { SmlBundle.message("sml.studiobot.timeline.emptyState.sampleQuery$it.html") }

/** The tasks the agent's empty state suggests. */
fun getSampleAgentModeQueries(): List<String> =
  (1..AGENT_SAMPLE_QUERIES).map { SmlBundle.message("sml.studiobot.timeline.emptyState.agentMode.sampleQuery$it") }

private const val CHAT_SAMPLE_QUERIES = 3
private const val AGENT_SAMPLE_QUERIES = 2
