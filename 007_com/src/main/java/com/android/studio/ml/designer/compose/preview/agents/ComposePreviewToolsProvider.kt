/*
 * Supplies the agent framework with the Compose preview render tool, gated by a studio flag;
 * listOfNotNull drops a null gate result, so the list holds zero or one tool.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.flags.ifEnabled
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider

class ComposePreviewToolsProvider : ToolsProvider {
  /** Returns a list that contains the provided tools. */
  override fun getTools(): List<Tool<*>> {
    return listOfNotNull(
      StudioFlags.COMPOSE_PREVIEW_RENDER_TOOL.ifEnabled { RenderComposePreviewTool() }
    )
  }
}
