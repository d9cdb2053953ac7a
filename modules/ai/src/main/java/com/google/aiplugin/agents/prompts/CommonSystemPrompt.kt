package com.google.aiplugin.agents.prompts

/** The system instructions every agent shares; an agent's own instructions follow them. */
val COMMON_SYSTEM_PROMPT: String = SystemPrompt.AGENT
