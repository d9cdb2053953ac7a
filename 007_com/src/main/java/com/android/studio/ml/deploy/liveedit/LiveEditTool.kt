/*
 * Declares the live_edit agent tool. Its name and description tell the model what the tool does
 * and what to pass, and each call gets a fresh LiveEditToolHandler built from that call's context
 * and arguments.
 */
package com.android.studio.ml.deploy.liveedit

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

class LiveEditTool : Tool<LiveEditArgs> {
  override val name: String = "live_edit"
  /**
   * Model-facing text; its argument names match the LiveEditArgs fields filePath and prompt.
   */
  override val description: String =
    """
        Uses Live Edit to modify the existing running Android application with a given prompt.

        filePath: This argument is the file path of a file within a project. The runtime behavior
        of this file will be modified by the given prompt in the running device.

        prompt: This argument is a string that describe how the runtime behavior of a given file
        will be modified on the running device.

        Example:
        When filePath="main.kt" prompt="change the background color to red", the tool will
        modify the running application's behavior so that the UI created by main.kt will have
        a background color red.
    """

  /**
   * A new handler is made for every invocation.
   */
  override fun createHandler(context: ToolContext, args: LiveEditArgs): ToolHandler =
    LiveEditToolHandler(context, args)
}
