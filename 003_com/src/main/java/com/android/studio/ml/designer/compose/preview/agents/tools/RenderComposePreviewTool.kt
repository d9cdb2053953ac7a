/*
 * Exposes a Compose preview render as an agent tool. The tool object gives the agent its name,
 * icon and localized progress text, and creates a new Handler for each call to do the work. The
 * handler turns the file path into a virtual file, stops on a missing or excluded file, then
 * passes the render to ComposeRenderer and maps its result to a Response. While handle() suspends,
 * renderStatus publishes progress from NotStarted through InProgress to Success or Fail, so
 * observers can follow the render.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.render.RenderStatus
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil

import java.nio.file.Paths

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Renders a Compose Preview and returns whether the render was successful",
  description =
    """
        This tool only compiles the given file before rendering. All other files are assumed to have been successfully compiled from a successful project build.
        Assumes the given file contains the given composable, and that the Composable is annotated with @Preview or a Multipreview annotation.
      """.trimIndent(),
  examples = [],
)
@ToolResult(description = "Success, or an error containing the failure reason or render error stack trace")
class RenderComposePreviewTool() : Tool<ComposePreviewToolArgs> {
  override val name: String = "render_compose_preview"
  override val icon: AndroidToolIcon = AndroidToolIcon.COMPOSE_PREVIEW

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler = Handler(context, args)

  @Nls
  override fun getRunningDisplayText(args: ComposePreviewToolArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.running", args.composableName)

  @Nls
  override fun getCompletedDisplayText(args: ComposePreviewToolArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.completed", args.composableName)

  /**
   * Each call gets its own handler, so its status flow starts at NotStarted and tracks only that
   * call's render.
   */
  private class Handler(private val context: ToolContext, private val args: ComposePreviewToolArgs) : RenderToolHandler {
    override val renderTarget: String = args.composableName
    private val _status = MutableStateFlow<RenderStatus>(RenderStatus.NotStarted())
    override val renderStatus: StateFlow<RenderStatus> = _status

    override suspend fun handle(): Response {
      val project = context.project
      val composableName = args.composableName
      // Passing true asks the virtual file system to refresh the path, so a file written to disk
      // just before the call can still be found. A null result ends the call with
      // ERR_FILE_NOT_FOUND, and the status goes straight from NotStarted to Fail.
      val virtualFile = VfsUtil.findFile(Paths.get(args.filePath), true)
      if (virtualFile == null) {
        return setErrorStatusAndReturnResponse("File could not be found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }
      // The exclusion lookup runs inside readAction, and a file it flags is never rendered; the
      // caller gets ERR_FILE_BLOCKED_BY_AI_EXCLUDE.
      if (readAction { AiExcludeService.getInstance(project).isFileExcluded(virtualFile) }) {
        return setErrorStatusAndReturnResponse("File blocked by aiexclude", Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
      }
      // InProgress is set only after both checks pass, so a rejected file never shows a render in
      // progress.
      _status.value = RenderStatus.InProgress()
      val response =
        ComposeRenderer.render(
          project = project,
          composableName = composableName,
          file = virtualFile,
          useAgentSpecificRenderSettings = true,
          renderingTopic = RenderAsyncActionExecutor.RenderingTopic.AI_GENERATED_PREVIEW,
        )
      return when (response) {
        is ComposeRenderer.ComposeRendererResponse.Error -> {
          setErrorStatusAndReturnResponse(response.errorMessage, Response.ToolExecutionStatus.ERROR_OCCURRED)
        }
        is ComposeRenderer.ComposeRendererResponse.Success -> {
          // The status carries the rendered image for observers, while the agent's Response
          // carries only the success message text.
          _status.value = RenderStatus.Success(response.renderResult.renderedImage.copy)
          Response.success(response.successMessage)
        }
      }
    }

    // Sets the Fail status and builds the error Response from the same message, so observers and
    // the agent see the same error text.
    private fun setErrorStatusAndReturnResponse(errorMessage: String, executionStatus: Response.ToolExecutionStatus): Response {
      _status.value = RenderStatus.Fail(errorMessage)
      return Response.error(errorMessage, executionStatus)
    }
  }
}
