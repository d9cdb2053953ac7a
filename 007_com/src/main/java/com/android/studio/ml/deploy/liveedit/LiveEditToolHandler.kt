/*
 * Runs one live_edit call: looks up the project's LiveEditService, asks it to apply the prompt to
 * the file, and wraps the result in a Response.
 */
package com.android.studio.ml.deploy.liveedit

import com.android.tools.idea.editors.liveedit.LiveEditService
import com.android.tools.idea.run.deployment.liveedit.LiveEditUpdateException
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

class LiveEditToolHandler(val context: ToolContext, val args: LiveEditArgs) : ToolHandler {
  override suspend fun handle(): Response {
    val project = context.project
    val service = LiveEditService.getInstance(project)

    return try {
      val result = service.triggerVibeEdit(args.filePath, args.prompt)
      Response(result)
    } catch (e: LiveEditUpdateException) {
      Response(error = e.message)
    }
  }
}
