/*
 * Connects the replace-text name and description to its handlers: live calls get an
 * ActiveReplaceTextHandler that uses the injected file system, while saved calls are rebuilt as a
 * RestoredReplaceTextHandler from their response.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

class ReplaceTextTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
) : Tool<ReplaceTextArgs> {
  override val name = REPLACE_TEXT_TOOL_NAME
  override val description = REPLACE_TEXT_PROMPT

  override fun createHandler(context: ToolContext, args: ReplaceTextArgs): ReplaceTextHandler =
    ActiveReplaceTextHandler(this, context, fileSystem, args)

  /**
   * Always returns a handler here, although the signature allows null.
   */
  override fun restoreHandler(
    project: Project,
    args: ReplaceTextArgs,
    response: Response,
  ): ReplaceTextHandler? = RestoredReplaceTextHandler(this, project, args, response)
}
