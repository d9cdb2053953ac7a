package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob
import com.google.aiplugin.agents.Agent

data class AgentRequest(
  val agent: Agent,
  val displayText: String,
  val timestamp: Long = System.currentTimeMillis(),
  val attachments: List<Blob> = emptyList()
)
