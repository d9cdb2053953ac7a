/*
 * Offers a no-argument agent tool that captures a screenshot of the running device. New calls get
 * a handler built from the tool context, while a saved call is restored from the image bytes in
 * its stored response. Restoring yields null, so nothing is rebuilt, when the response has no blob
 * or its MIME type is not a supported image type.
 */
package com.android.studio.ml.device

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import org.jetbrains.annotations.Nls

/**
 * This is an implementation of the [Tool] interface for agents to take a screenshot of the device.
 */
@ToolDescription(summary = "Takes a screenshot of the currently running device")
@ToolResult("A screenshot")
object ScreenshotTool : Tool<NoArgs> {
  override val name: String = "take_screenshot"
  override val icon: AndroidToolIcon = AndroidToolIcon.SCREENSHOT

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.completed")

  /**
   * Each call gets a fresh handler bound to its context.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return Handler(context)
  }

  /**
   * Invoked for a recorded call with its stored response, and only responses that carry image data
   * are turned back into a handler.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: NoArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    val blob = response.blob ?: return null
    if (!ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(blob.mimeType)) {
      // We only restore screenshots
      return null
    }
    val imageBytes = response.blob?.data ?: return null
    return RestoredHandler(project, imageBytes)
  }
}
