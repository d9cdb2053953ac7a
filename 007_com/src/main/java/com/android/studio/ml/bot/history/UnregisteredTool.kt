package com.android.studio.ml.bot.history

import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

/**
 * A tool with a particular name, but no runtime implementation.
 */
internal class UnregisteredTool(override val name: String) : Tool<NoArgs> {
  /**
   * A fixed placeholder, since no real tool backs this name.
   */
  override val description: String = "N/A"

  /**
   * The args are ignored, and the handler adds nothing beyond the ToolHandler defaults.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    // A handler with no behaviour of its own
    return object : ToolHandler {}
  }
}
