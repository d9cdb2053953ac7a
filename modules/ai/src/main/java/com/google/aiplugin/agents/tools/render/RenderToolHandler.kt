package com.google.aiplugin.agents.tools.render

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** The handler of a tool call that renders [renderTarget]; the chat shows its [renderStatus]. */
interface RenderToolHandler : ToolHandler {
  val renderTarget: String

  val renderStatus: StateFlow<RenderStatus>
}
