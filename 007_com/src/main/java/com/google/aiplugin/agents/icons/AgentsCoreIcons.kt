package com.google.aiplugin.agents.icons

import javax.swing.Icon
import javax.swing.ImageIcon

/** Icons of the agent framework: plain placeholder shapes. */
object AgentsCoreIcons {
  @JvmField val GeminiLogo: Icon = load("/icons/agents/geminiLogo.png")

  private fun load(path: String): Icon = ImageIcon(AgentsCoreIcons::class.java.getResource(path))
}
