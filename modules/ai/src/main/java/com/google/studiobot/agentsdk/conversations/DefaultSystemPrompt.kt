package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.agents.prompts.SystemPrompt

/** The system prompt of an agent that gives none of its own. */
val defaultSystemPrompt: String = SystemPrompt.AGENT
