package com.google.aiplugin.agents.tools.device

import com.google.aiplugin.agents.ToolHandler

/** The handler of a screenshot tool call, whose image the chat offers to open. */
interface ScreenshotToolHandler : ToolHandler {
  /** Opens the call's image (the call is named by its id). */
  val onViewImage: (toolCallId: String) -> Unit
}
