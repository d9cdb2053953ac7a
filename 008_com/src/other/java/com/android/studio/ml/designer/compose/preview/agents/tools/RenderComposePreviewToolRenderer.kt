/*
 * Shows a Compose preview render tool call in the agent chat timeline as a collapsible card. Every
 * piece of UI state comes from the payload alone: a non-null imageBlob means success, otherwise a
 * non-null error means failure, and otherwise the call is still running. Render builds the header
 * title, the status icon and the body from that state. Body asks the controller to decode the
 * image blob and then draws whatever image the controller holds.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * One renderer instance serves every payload that canRender accepts, so it keeps no per-call
 * state; per-call data lives in the payload and the controller.
 */
class RenderComposePreviewToolRenderer :
  ToolPayloadRenderer<RenderComposePreviewTool.Payload, RenderComposePreviewToolController> {

  /**
   * The check is on the payload's type alone, so any RenderComposePreviewTool payload is claimed
   * no matter what state it is in.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is RenderComposePreviewTool.Payload
  }

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: RenderComposePreviewTool.Payload,
  ): RenderComposePreviewToolController {
    // The project, step id, step and payload are not used, so each call returns a new controller
    // with no link to the tool call.
    return RenderComposePreviewToolController()
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(
    payload: RenderComposePreviewTool.Payload,
    controller: RenderComposePreviewToolController,
  ) {
    // rememberSaveable keeps the collapsed flag across recomposition, and the card starts
    // expanded.
    var isCollapsed by rememberSaveable { mutableStateOf(false) }
    // Success is tested before error everywhere in this class, so a payload carrying both an
    // imageBlob and an error is shown as a success.
    val isSuccess = payload.imageBlob != null
    val isError = payload.error != null
    SimpleToolCallUi(
      header = { isCollapsed ->
        // Title depends on the tool call state: completed, failed or still running
        val title =
          when {
            isSuccess -> payload.completedDisplayText
            // The failure title is built from the bundle message with the composable name taken
            // from the tool arguments.
            isError -> message("sml.studiobot.render.toolcall.header.text", payload.args.composableName)
            else -> payload.runningDisplayText
          }
        ToolIconAndTitle(
          icon = AgentCoreIconsCompose.ToolCalls.preview,
          title = title,
          isCollapsed = isCollapsed,
          modifier = Modifier.weight(1f, fill = false),
        )
      },
      isCollapsed = isCollapsed,
      onCollapsedChanged = { isCollapsed = it },
      customStatus = {
        when {
          // The status slot follows the same order as the title: check icon, then error icon, then
          // a spinner while the call is running.
          isSuccess -> Icon(AllIconsKeys.Actions.Checked, message("sml.studiobot.render.toolcall.status.success"))
          isError ->
            Icon(AllIconsKeys.Nodes.ErrorIntroduction, message("sml.studiobot.render.toolcall.status.fail"))
          else -> CircularProgressIndicator()
        }
      },
      body = { Body(payload, controller) },
    )
  }

  @Composable
  private fun Body(payload: RenderComposePreviewTool.Payload, controller: RenderComposePreviewToolController) {
    val scope = rememberCoroutineScope()
    // Keying remember on the coroutine scope means the debug-flag flow is set up once for this
    // composition, not on every recomposition.
    val showDebugInfo by
      remember(scope) { StudioBotDebugFlags.getInstance().showToolCallDebugInfo(scope) }.collectAsState()
    val isSuccess = payload.imageBlob != null
    val isError = payload.error != null
    Column(modifier = Modifier.fillMaxWidth().padding(6.dp)) {
      when {
        isSuccess -> {
          // The effect restarts only when imageBlob changes, so decoding runs as a coroutine
          // outside composition rather than on each recomposition.
          LaunchedEffect(payload.imageBlob) {
            controller.decodeImageIfNeeded(payload.imageBlob)
          }
          // While decodedImage is null, the success branch draws nothing. The box limits the
          // preview to 300 by 150 dp on the panel background.
          controller.decodedImage?.let { image ->
            Box(
              contentAlignment = Alignment.TopStart,
              modifier =
                Modifier.widthIn(max = 300.dp)
                  .heightIn(max = 150.dp)
                  .background(
                    color = JewelTheme.globalColors.panelBackground,
                    shape = RectangleShape,
                  ),
            ) {
              Image(image.toPainter(), null)
            }
          }
        }
        isError -> {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AllIconsKeys.Nodes.ErrorIntroduction, null)
            Spacer(Modifier.width(5.dp))
            Text(message("sml.studiobot.render.toolcall.status.fail"))
          }
          // The raw error text is shown only when the tool-call debug flag is on; otherwise the
          // user sees only the generic failure message.
          if (showDebugInfo) {
            Spacer(Modifier.height(6.dp))
            Text(payload.error ?: "")
          }
        }
        else -> {
          // This is the in-progress case, where the payload has neither an image nor an error.
          Text(message("sml.studiobot.render.toolcall.status.inprogress"))
        }
      }
    }
  }
}
