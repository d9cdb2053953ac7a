/*
 * Renders a collapsible timeline card for a visual comparison tool call, driven by the handler's
 * comparisonState flow. VisualComparisonToolCall collects that flow and passes the same state
 * value to Header and Body. A local expanded flag links the header's toggle button to the body's
 * collapsing content. StatusIcon and Body each branch over the four VisualComparisonState
 * variants. The Ready variant shows the generated and golden images side by side at equal widths.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.google.aiplugin.agents.tools.visualcomparison.VisualComparisonState
import com.google.aiplugin.agents.tools.visualcomparison.VisualComparisonToolHandler
import icons.SmlIconsCompose
import java.awt.image.BufferedImage
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * The host composable that is responsible for routing state changes to the appropriate sub-composables.
 */
@Composable
internal fun VisualComparisonToolCall(handler: VisualComparisonToolHandler) {
  ToolCallContainer(contentPadding = PaddingValues(0.dp)) {
    // Starts as true, so the card first appears expanded. Because it is remembered, the flag
    // survives recompositions but resets if the card leaves composition.
    var isExpanded by remember { mutableStateOf(true) }
    Column {
      // Recomposes whenever the flow emits. Reading it once here means Header and Body always
      // receive the same state within one composition.
      val state by handler.comparisonState.collectAsState()
      // The icon shows what a click will do: collapse while expanded, expand while collapsed.
      val expandIcon = if (isExpanded) AllIconsKeys.Actions.Collapseall else AllIconsKeys.Actions.Expandall

      Header(
        iconKey = expandIcon,
        state = state,
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 6.dp, vertical = 4.dp),
        expandCallback = { isExpanded = !isExpanded }
      )

      // The alpha animates between 1 and 0 instead of the divider being removed. The divider
      // therefore keeps its thickness in the layout while hidden, and the header height does not
      // jump.
      val headerDividerAlpha by animateFloatAsState(if (isExpanded) 1f else 0f)
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier
          .fillMaxWidth()
          .alpha(headerDividerAlpha),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
        thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderWidth,

        )

      Body(isExpanded = isExpanded, state = state)
    }
  }
}

@Composable
private fun Header(
  iconKey: IconKey,
  state: VisualComparisonState,
  modifier: Modifier = Modifier,
  expandCallback: () -> Unit
) {
  Row(
    modifier = modifier,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Decorative icon, so it has no content description; the text beside it carries the meaning.
    Icon(key = SmlIconsCompose.attachImage, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text("Comparison Judge")
    // This weighted spacer takes all leftover width, pushing the status icon and toggle button to
    // the right edge.
    Spacer(Modifier.weight(1f))
    StatusIcon(state)
    Spacer(Modifier.width(4.dp))
    IconActionButton(
      key = iconKey,
      contentDescription = SmlBundle.message("sml.studiobot.render.toolcall.expand.description"),
      onClick = expandCallback,
      modifier = Modifier.size(JewelTheme.iconButtonStyle.metrics.minSize),
    )
  }
}

@Composable
private fun StatusIcon(
  state: VisualComparisonState,
  modifier: Modifier = Modifier
) {
  // Idle and Rendering both yield null. Failure and Ready pair an icon with a localized
  // description.
  val iconData = when (state) {
    is VisualComparisonState.Idle -> null
    is VisualComparisonState.Rendering -> null // Handled by progress indicator
    is VisualComparisonState.Failure -> SmlIconsCompose.error to
      SmlBundle.message("sml.studiobot.render.toolcall.status.fail")
    is VisualComparisonState.Ready -> SmlIconsCompose.success to
      SmlBundle.message("sml.studiobot.render.toolcall.status.success")
  }
  if (iconData != null) {
    Icon(key = iconData.first, contentDescription = iconData.second, modifier = modifier)
  }
  else {
    // Reached for both Idle and Rendering, so the spinner also shows before rendering has started.
    CircularProgressIndicator(modifier = modifier)
  }
}


@Composable
private fun Body(isExpanded: Boolean, state: VisualComparisonState, modifier: Modifier = Modifier) {
  // CollapsibleContent receives the inverse of isExpanded as its first argument.
  CollapsibleContent(!isExpanded, modifier) {
    // During a transition, AnimatedContent composes both the outgoing and incoming states.
    // Branching on renderedState rather than state lets each copy draw its own variant. Idle
    // renders nothing, which leaves the body empty.
    AnimatedContent(targetState = state) { renderedState ->
      when (renderedState) {
        is VisualComparisonState.Idle -> {
        }
        is VisualComparisonState.Rendering -> RenderingBody()
        is VisualComparisonState.Failure -> FailureBody(
          message = renderedState.message
        )
        is VisualComparisonState.Ready -> ReadyBody(renderedState)
      }
    }
  }
}

@Composable
private fun RenderingBody(modifier: Modifier = Modifier) {
  Text(
    "Rendering and comparing...",
    modifier = modifier
      .fillMaxWidth()
      .padding(6.dp)
  )
}


@Composable
private fun FailureBody(message: String, modifier: Modifier = Modifier) {
  // The same 6dp padding is used by RenderingBody and ReadyBody, so all variants line up.
  Column(modifier = modifier.fillMaxWidth().padding(6.dp)) {
    Row(verticalAlignment = Alignment.Top) {
      Icon(key = AllIconsKeys.General.BalloonError, contentDescription = null)
      Spacer(Modifier.width(5.dp))
      Text(SmlBundle.message("sml.studiobot.render.toolcall.status.fail"))
    }
    Spacer(Modifier.height(6.dp))
    // The Failure state's own message is shown beneath the generic localized failure heading.
    Text(message)
  }
}

@Composable
private fun ReadyBody(currentState: VisualComparisonState.Ready, modifier: Modifier = Modifier) {
  Column(modifier = modifier.fillMaxWidth().padding(6.dp)) {
    Text(SmlBundle.message("sml.studiobot.render.toolcall.status.success"))
    Spacer(Modifier.height(6.dp))
    // Each image gets weight 1f, so they split the width left after the 8dp gap evenly. For
    // example, a 400dp row gives (400 − 8) / 2 = 196dp per image.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      ComparisonImage(
        label = "Current",
        image = currentState.generatedImage,
        contentDescription = "Current Rendering",
        modifier = Modifier.weight(1f)
      )
      ComparisonImage(
        label = "Reference",
        image = currentState.goldenImage,
        contentDescription = "Golden Rendering",
        modifier = Modifier.weight(1f)
      )
    }
  }
}

@Composable
private fun ComparisonImage(
  label: String,
  image: BufferedImage,
  contentDescription: String,
  modifier: Modifier = Modifier
) {
  Column(modifier = modifier) {
    // Uses the theme's label font size so captions read smaller than body text.
    Text(label, fontSize = JewelTheme.typography.labelTextStyle.fontSize)
    Spacer(Modifier.height(4.dp))
    // The panel background fills the box behind the image and shows through any transparent
    // pixels.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .background(JewelTheme.globalColors.panelBackground, RectangleShape)
    ) {
      // Keyed on the image, so the painter is rebuilt only when a different BufferedImage arrives,
      // not on every recomposition.
      val painter = remember(image) { image.toPainter() }
      // FillWidth scales the image to the column width and derives its height from the aspect
      // ratio. A tall image therefore makes its column, and the row, taller.
      Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
      )
    }
  }
}
