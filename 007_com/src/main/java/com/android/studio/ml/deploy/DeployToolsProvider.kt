/*
 * Supplies the agent's tools: a LiveEditTool only while the deploy-tools-by-default flag is on,
 * otherwise an empty list.
 */
package com.android.studio.ml.deploy

import com.android.studio.ml.deploy.liveedit.LiveEditTool
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider

class DeployToolsProvider : ToolsProvider {
  override fun getTools(): List<Tool<*>> = buildList {
    if (StudioFlags.STUDIOBOT_DEPLOY_TOOLS_BY_DEFAULT.get()) {
      add(LiveEditTool())
    }
  }
}
