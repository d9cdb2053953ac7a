/*
 * Renders one plan step as a bordered card with a header row (state icon, one-line title, expand
 * toggle), a body of description or summary chunks, and a footer that crossfades between the full
 * work log and a compact collapsed view. The step, thinker and work data come from the
 * PlanStepChunk, whose state holders are read during composition so the card recomposes as they
 * change; only the expand flag is local. Every nested chunk goes through RenderChunk, which hands
 * it to ChunkRenderer. The collapsed view shows what the thinker is doing and clickable chips for
 * changed files, and each chip opens its file in the editor.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.tools.adtui.compose.InfoText
import com.intellij.openapi.fileEditor.FileEditorManager

import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.colorPalette

/**
 * Renders a [PlanStepChunk].
 *
 * Plan steps are rendered with header that has an icon and a summary of the step. When closed,
 * plan steps contain descriptions or summary of the step. To indicate the work done between planner
 * and thinker, this renderer uses a divider where closed steps can indicate what the thinker is
 * doing and if there are any files changed, otherwise the divider is hidden.
 *
 * When the step is opened, the renderer shows a detailed view of the step with all the planner and
 * thinker work.
 */
@Composable
fun PlanStep(
  message: ComposeMessage,
  chunk: PlanStepChunk,
  chunkTag: Message.ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Reading the state through delegation subscribes this composable, so the header icon and body
  // choice update when the step state changes.
  val stepState by chunk.state
  val borderColor =
    if (JewelTheme.isDark) {
      // In dark themes the palette entry is preferred, with a fixed color used only when the
      // palette has no entry for that index; the same color is reused for the footer dividers.
      JewelTheme.colorPalette.grayOrNull(3) ?: Color(0xFF393B40)
    } else {
      JewelTheme.globalColors.borders.normal
    }
  val containerColor = LocalContentColor.current
  RoundedCornerBox(
    modifier.fillMaxWidth(),
    foreground = containerColor,
    border = borderColor,
    background = Color.Unspecified,
  ) {
    // Local to this card and starts collapsed; it drives both the toggle icon and the footer
    // AnimatedContent, and resets if the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Column {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Any state other than the three listed gets no icon, and the title then starts at the
        // row's left edge.
        when (stepState) {
          StepState.Ongoing -> {
            CircularProgressIndicator()
          }
          StepState.Done -> Icon(AllIconsKeys.Status.Success, null)
          StepState.Cancelled -> Icon(AllIconsKeys.Actions.Cancel, null)
          else -> {}
        }
        // The weight makes the title take all space left over, which keeps the toggle button
        // pinned to the right end; long titles are cut to one ellipsized line.
        Text(
          chunk.title,
          modifier = Modifier.weight(1f),
          fontWeight = FontWeight.Bold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // The icon shows the action that a click performs, so it reads collapse while expanded and
        // expand while collapsed.
        IconActionButton(
          key = if (expanded) AllIconsKeys.Actions.Collapseall else AllIconsKeys.Actions.Expandall,
          onClick = { expanded = !expanded },
          contentDescription = null,
        )
      }
      Spacer(Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Descriptions win only while the step is ongoing and has some; otherwise summaries are
        // shown, so an ongoing step with 0 descriptions and 2 summaries renders the 2 summaries,
        // and a step with neither renders an empty column.
        if (stepState == StepState.Ongoing && chunk.descriptionChunks.isNotEmpty()) {
          // Inside this loop the name chunk refers to the nested chunk being rendered, not the
          // step.
          for (chunk in chunk.descriptionChunks) {
            RenderChunk(
              message,
              chunk,
              chunkTag,
              studioBotFlags,
              projectProvider,
              onShowActions,
              onDisposeActions,
            )
          }
        } else if (chunk.summaryChunks.isNotEmpty()) {
          for (chunk in chunk.summaryChunks) {
            RenderChunk(
              message,
              chunk,
              chunkTag,
              studioBotFlags,
              projectProvider,
              onShowActions,
              onDisposeActions,
            )
          }
        }
      }

      // The content lambda receives the target value of expanded, so old and new content crossfade
      // against each other during the switch.
      AnimatedContent(
        expanded,
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = crossfadeTransitionSpec(),
      ) {
        // Expanding a step with an empty work log still shows the collapsed view, so the toggle
        // changes only its icon in that case.
        if (it && chunk.workLogChunks.isNotEmpty()) {
          WorkLog(
            borderColor,
            chunk,
            message,
            chunkTag,
            studioBotFlags,
            projectProvider,
            onShowActions,
            onDisposeActions,
          )
        } else {
          CollapsedState(chunk, projectProvider, borderColor)
        }
      }
    }
  }
}

/**
 * Fade-in and fade-out run at the same time, giving a plain crossfade with the default timing.
 */
private fun crossfadeTransitionSpec(): AnimatedContentTransitionScope<*>.() -> ContentTransform = {
  fadeIn() togetherWith fadeOut()
}

/**
 * The work log sits below a divider with 12dp of space on each side, and its chunks are spaced
 * more tightly than the body chunks (6dp against 8dp).
 */
@Composable
private fun WorkLog(
  color: Color,
  chunk: PlanStepChunk,
  message: ComposeMessage,
  chunkTag: Message.ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  Column {
    Spacer(Modifier.height(12.dp))
    Divider(Orientation.Horizontal, Modifier.fillMaxWidth(), color = color)
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      for (chunk in chunk.workLogChunks) {
        RenderChunk(
          message,
          chunk,
          chunkTag,
          studioBotFlags,
          projectProvider,
          onShowActions,
          onDisposeActions,
        )
      }
    }
  }
}

/**
 * Used as the AnimatedContent target; being a data class, it is compared by value, so the
 * crossfade runs only when the thinker state or the file list actually changes.
 */
private data class CollapsedStateData(
  val thinker: ThinkerState,
  val affectedFiles: List<AffectedFile>,
)

@Composable
private fun CollapsedState(chunk: PlanStepChunk, projectProvider: ProjectProvider, color: Color) {
  /**
   * Reading thinkerState.value here subscribes this composable to thinker updates, and the
   * destructured pair passed to the content lambda is the snapshot for that target.
   */
  AnimatedContent(
    CollapsedStateData(chunk.thinkerState.value, chunk.affectedFiles),
    transitionSpec = crossfadeTransitionSpec(),
  ) { (thinker, affectedFiles) ->
    Column {
      // The divider appears only when something below it can be visible, so a step with no thinker
      // activity and no changed files has no empty separator.
      if (thinker != ThinkerState.None || affectedFiles.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Divider(Orientation.Horizontal, Modifier.fillMaxWidth(), color = color)
        Spacer(Modifier.height(12.dp))
      }
      // Both children are always called; each one handles its own empty case.
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StepThinker(thinker)
        AffectedFiles(affectedFiles, projectProvider)
      }
    }
  }
}

@Composable
private fun RenderChunk(
  message: ComposeMessage,
  descriptionChunk: ComposeChunk,
  chunkTag: Message.ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  ChunkRenderer(
    message,
    descriptionChunk,
    chunkTag,
    projectProvider,
    onShowActions,
    onDisposeActions,
  )
}

@Composable
private fun StepThinker(thinkerState: ThinkerState) {
  // A None state makes the block shrink and fade away instead of disappearing at once.
  val isVisible = thinkerState != ThinkerState.None
  AnimatedVisibility(
    isVisible,
    modifier = Modifier.fillMaxWidth(),
    enter = fadeIn().plus(expandVertically()),
    exit = fadeOut().plus(shrinkVertically()),
  ) {
    // Keeps the thinker status text out of any surrounding text selection.
    DisableSelection {
      when (thinkerState) {
        is ThinkerState.Thinking -> ThinkerThinking(thinkerState)
        is ThinkerState.CallingTool -> ThinkerToolCall(thinkerState)
        // None draws nothing.
        ThinkerState.None -> {}
      }
    }
  }
}

/**
 * The outgoing content fades and slides up by slideAmountPx over 100ms, and the incoming content
 * waits 100ms, then fades in and slides up from slideAmountPx below over 150ms, so the two never
 * overlap. With slideAmountPx of 20, the old content moves from 0 to -20 between 0 and 100ms, and
 * the new content moves from +20 to 0 between 100 and 250ms.
 */
fun toolCallContentTransitionSpec(
  slideAmountPx: Int
): AnimatedContentTransitionScope<*>.() -> ContentTransform {
  return {
    val enter =
      fadeIn(tween(durationMillis = 150, delayMillis = 100)).plus(
        slideInVertically(
          tween(durationMillis = 150, delayMillis = 100),
          initialOffsetY = { slideAmountPx },
        )
      )
    val exit =
      fadeOut(tween(durationMillis = 100, delayMillis = 0)).plus(
        slideOutVertically(
          tween(durationMillis = 100, delayMillis = 0),
          targetOffsetY = { -slideAmountPx },
        )
      )
    (enter togetherWith exit).using(SizeTransform(clip = false))
  }
}

@Composable
private fun AffectedFiles(affectedFiles: List<AffectedFile>, projectProvider: ProjectProvider) {
  // With no changed files, neither the heading nor the chip row is emitted.
  if (affectedFiles.isEmpty()) {
    return
  }
  Column() {
    InfoText(
      SmlBundle.message("sml.studiobot.timeline.plan.step.status.files.changed"),
      fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(4.dp))
    // FlowRow wraps chips onto new lines when they no longer fit the width.
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      itemVerticalAlignment = Alignment.CenterVertically,
    ) {
      for (fileInfo in affectedFiles) {
        FileChip(fileInfo, projectProvider)
      }
    }
  }
}

@Composable
private fun FileChip(file: AffectedFile, projectProvider: ProjectProvider) {
  // The same interaction source is passed to clickable below, which is what lets the hover and
  // press collectors see pointer events on the chip.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  // Pressed takes priority over hovered, so a chip that is hovered and pressed shows the pressed
  // color.
  val targetChipColor =
    if (isPressed) StudioBotComposeUi.Timeline.QueryBox.chipColorPressed
    else if (isHovered) StudioBotComposeUi.Timeline.QueryBox.chipColorHover
    else StudioBotComposeUi.Timeline.QueryBox.chipColor
  // Animates between the three colors so the state changes do not snap.
  val chipColor by animateColorAsState(targetChipColor)
  Row(
    modifier =
      Modifier.background(chipColor, RoundedCornerShape(6.dp))
        .clickable(interactionSource, indication = null, role = Role.Button) {
          // A click on a file with no virtual file does nothing; otherwise the file opens in the
          // editor with focus requested.
          file.virtualFile?.let { FileEditorManager.getInstance(projectProvider.project).openFile(it, true) }
        }
        .pointerHoverIcon(PointerIcon.Default, true)
        .padding(start = 4.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon is optional, and without it the name starts at the chip's left padding.
    file.icon?.let { icon -> KnownIcon(icon, modifier = Modifier.size(16.dp)) }
    Text(
      file.name,
      fontSize = Typography.medium().fontSize,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // Each count is shown only when positive, so a file with 3 added and 0 deleted lines shows
    // only "+3", and one with both counts at 0 shows just its name.
    if (file.addedLinesCount > 0) {
      Text(
        "+${file.addedLinesCount}",
        fontSize = Typography.medium().fontSize,
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.Bold,
      )
    }
    if (file.deletedLinesCount > 0) {
      Text(
        "-${file.deletedLinesCount}",
        fontSize = Typography.medium().fontSize,
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
