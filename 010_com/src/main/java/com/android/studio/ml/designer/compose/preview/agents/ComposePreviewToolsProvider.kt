package com.android.studio.ml.designer.compose.preview.agents

import com.android.flags.ifEnabled
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project

/***
 * This implementation of [ToolsProvider] provides any Compose Preview agent tools.
 */
@Suppress("UnstableApiUsage")
class ComposePreviewToolsProvider : ToolsProvider {
  /**
   * Returns a list of tools relevant to compose preview tasks.
   */
  override fun getTools(project: Project?): List<Tool<*>> {
    // ifEnabled yields null when the flag is off, and listOfNotNull drops it, giving an empty tool
    // list.
    return listOfNotNull<Tool<*>>(StudioFlags.COMPOSE_PREVIEW_RENDER_TOOL.ifEnabled { RenderComposePreviewTool() })
  }
}
