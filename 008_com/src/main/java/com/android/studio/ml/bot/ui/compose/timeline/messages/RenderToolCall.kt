/*
 * Shows a collapsible card for one render tool call. The card follows the handler's render status
 * as it changes. The handler's status flow is collected into Compose state, and that one value
 * drives the header text, the status icon and the body, all passed into the shared
 * SimpleToolCallUi shell. Collapsing is kept locally and written back through a callback. The body
 * animates between states. A failure reveals its message and stack trace only when the debug-info
 * flag is on. A success shows the rendered image inside a bounded box.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.ui.compose.components.showToolCallDebugInfoAsState
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.render.RenderStatus
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun RenderToolCall(
  handler: RenderToolHandler,
  modifier: Modifier = Modifier,
) {
  // Collecting the status flow means any status change recomposes the header, icon and body
  // together.
  val renderStatus by handler.renderStatus.collectAsState()
  val isSuccess = renderStatus is RenderStatus.Success

  // rememberSaveable keeps the collapsed flag across recompositions and saved-state restoration,
  // and the card starts expanded.
  var isCollapsed by rememberSaveable { mutableStateOf(false) }

  // The header lambda is handed a collapsed value by SimpleToolCallUi and forwards it to
  // ToolIconAndTitle, while the setter lambda stores whatever value the shell reports.
  SimpleToolCallUi(
    { collapsed ->
      ToolIconAndTitle(
        icon = SmlIconsCompose.AttachImage,
        title = if (isSuccess) {
          // Only Success switches to its own header string, and both variants are formatted with
          // the handler's render target.
          message("sml.studiobot.render.toolcall.header.success.text", handler.renderTarget)
        } else {
          message("sml.studiobot.render.toolcall.header.text", handler.renderTarget)
        },
        collapsed = collapsed,
        modifier = Modifier.weight(1f, false),
      )
    },
    isCollapsed,
    { isCollapsed = it },
    modifier,
    icon = { StatusIcon(renderStatus) },
    content = { Body(renderStatus) },
  )
}

@Composable
private fun StatusIcon(renderStatus: RenderStatus) {
  // The when covers all four statuses, with NotStarted and InProgress sharing the spinner, so a
  // render not yet begun looks the same as one running.
  when(renderStatus) {
    is RenderStatus.Success -> Icon(AllIconsKeys.Actions.Checked, message("sml.studiobot.render.toolcall.status.success"))
    is RenderStatus.Fail -> Icon(AllIconsKeys.Nodes.ErrorIntroduction, message("sml.studiobot.render.toolcall.status.fail"))
    is RenderStatus.NotStarted, is RenderStatus.InProgress -> CircularProgressIndicator()
  }
}

@Composable
private fun Body(renderStatus: RenderStatus) {
  val showDebugInfo by showToolCallDebugInfoAsState()
  // Content animates whenever the status value changes, and NotStarted produces empty content.
  AnimatedContent(renderStatus) { status ->
    when (status) {
      is RenderStatus.NotStarted -> Unit
      is RenderStatus.InProgress -> Text(
        message("sml.studiobot.render.toolcall.status.inprogress"),
        modifier = Modifier.fillMaxWidth().padding(6.dp)
      )

      is RenderStatus.Fail -> Column(Modifier.fillMaxWidth().padding(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(AllIconsKeys.Nodes.ErrorIntroduction, contentDescription = null)
          Spacer(Modifier.width(5.dp))
          Text(message("sml.studiobot.render.toolcall.status.fail"))
        }
        // Debug details are gated by the shared debug-info flag, and a Fail with a null throwable
        // shows just its message.
        if (showDebugInfo) {
          Spacer(Modifier.height(6.dp))
          Text(status.message)
          status.throwable?.stackTraceToString()?.let {
            Text(it)
          }
        }
      }

      is RenderStatus.Success -> {
        Column(Modifier.fillMaxWidth().padding(6.dp)) {
          // A Success without a rendered image leaves only the empty padded column.
          status.renderedImage?.let {
            // The box caps the image area at 300 by 150 dp and paints the panel background behind
            // it, so an image smaller than the cap sits on a panel-coloured area.
            Box(
              Modifier
                .widthIn(max = 300.dp)
                .heightIn(max = 150.dp)
                .background(JewelTheme.globalColors.panelBackground, RectangleShape),
            ) {
              Image(
                painter = it.toPainter(),
                contentDescription = null
              )
            }
          }
        }
      }
    }
  }
}
