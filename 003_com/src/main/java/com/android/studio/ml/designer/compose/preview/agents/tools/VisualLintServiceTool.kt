/*
 * Wraps the visual lint check as an agent tool that reuses one preview action context for every
 * call. createHandler builds a VisualLintToolHandler from that context and the calling project. It
 * wraps the handler so that each Response is added to a list kept on the tool before it is
 * returned, and tests read that list. The call arguments feed only the display text; they are not
 * passed to the handler.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

@ToolDescription(
  summary = "Returns a list of Accessibility, Color Contrast, Typography and form factor issues of the Compose preview",
  description = "Use this tool to identify Accessibility, Color Contrast, Typography and form factor issues with a Compose Preview",
  examples = [],
)
@ToolResult(
  description =
    """
      Output: returns a list of issues:
      - Empty list: no issues has been detected
      - Returns error if no Previews has been found in the input or if the Preview fails to render.
      - A list of type List<VisualLintRenderIssue> if UI issues has been detected.

      The UI issues can be of type:
      - Accessibility
      - Color contrast
      - Typography
      - Adaptive and layout issues with many different form factors.

      """
)
class VisualLintServiceTool(private val previewContext: ComposePreviewActionContext) : Tool<ComposePreviewToolArgs> {
  override val name = "visual_lint_service_tool"

  override val icon: AndroidToolIcon = AndroidToolIcon.UI_CHECK

  /**
   * Grows by one entry for each completed handle() and is never cleared in this class, so it holds
   * every response since the tool was created.
   */
  private val currentResponse = mutableListOf<Response>()

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler {
    val handler = VisualLintToolHandler(previewContext, context.project)
    return object : ToolHandler {
      // also() adds the response only after handle() returns normally; if handle() throws, nothing
      // is recorded.
      override suspend fun handle(): Response = handler.handle().also { currentResponse.add(it) }
    }
  }

  /**
   * This property is only exposed for tests.
   */
  @get:TestOnly
  val toolResponsesForTest: List<Response> get() = currentResponse

  @Nls
  override fun getRunningDisplayText(args: ComposePreviewToolArgs): String =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.visualLint.running")

  @Nls
  override fun getCompletedDisplayText(args: ComposePreviewToolArgs) =
    SmlBundle.message("sml.studiobot.timeline.agent.tool.visualLint.completed")
}
