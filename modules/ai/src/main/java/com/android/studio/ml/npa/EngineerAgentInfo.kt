package com.android.studio.ml.npa

import com.google.aiplugin.agents.LlmAgent

/** An engineer agent, with the name and description under which another agent may call it. */
data class EngineerAgentInfo(val name: String, val description: String, val agent: LlmAgent)
