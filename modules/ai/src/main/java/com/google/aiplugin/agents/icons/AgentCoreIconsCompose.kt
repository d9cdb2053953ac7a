package com.google.aiplugin.agents.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** Compose keys of the agent framework's icons. No art ships for them: each shows as a placeholder shape. */
object AgentCoreIconsCompose {
  object ToolCalls {
    @JvmField val generic = key("icons/agents/toolCalls/generic.svg")
    @get:JvmName("getGenericKey") val Generic get() = generic
    val preview = key("icons/agents/toolCalls/preview.svg")
  }

  private fun key(path: String) = IntelliJIconKey(path, path, AgentCoreIconsCompose::class.java)
}
