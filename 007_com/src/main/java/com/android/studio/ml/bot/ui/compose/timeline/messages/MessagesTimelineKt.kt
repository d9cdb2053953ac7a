/*
 * Renders one bot reply in the timeline and the collapsible list of files it included.
 * BotResponseItem reads observable fields of the message, such as inProgress, hasChunks, the
 * has-flags and feedbackModel. It wraps each visibility rule in derivedStateOf, so a rule only
 * recomposes its readers when its Boolean result flips. Sections stack in a fixed order: body,
 * verified chunks, included files, web citations, prompt citations, then feedback. Each section
 * decides its own trailing gap by checking which later sections are visible. IncludedFilesBlock
 * keeps its own expand state and parses the file list into markdown blocks only when the list
 * changes.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.GeminiIconWithProgressIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.ShimmerTextPlaceholder
import com.intellij.openapi.ide.CopyPasteManager
import icons.SmlIconsCompose
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.tools.idea.studiobot.FileUsage
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Draws a bot response: the avatar, the body or its shimmer placeholder, the chunk,
// file and citation blocks, and the feedback row.
@Composable
internal fun BotResponseItem(
  message: ComposeMessage.BotResponse,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  tag: LayoutTags.Timeline.Content.History.Message,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
) {

  val backgroundRoundedCorners =
    RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.cornerRadius)

  Row(
    modifier =
      modifier
        .background(
          StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
          backgroundRoundedCorners
        )
        .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.padding)
        .testTag(tag.root)
  ) {

    // The avatar receives the current inProgress value, so it is recomposed whenever that state
    // changes.
    GeminiIconWithProgressIndicator(
      message.inProgress.value,
      Modifier.size(StudioBotComposeUi.Timeline.History.Message.avatarSize)
        .testTag(tag.avatar)
    )
    Column(modifier = Modifier.padding(StudioBotComposeUi.Timeline.History.Message.columnPadding)) {
      // Animate message body (Markdown text response)
      val slideAmount = with(LocalDensity.current) { 10.dp.roundToPx() }

      // The flag is copied into a local only to act as the remember key, so the derived state
      // below is rebuilt when the flag value changes between compositions; the lambda itself
      // re-reads the flag.
      val isShowShimmeringPlaceholder = studioBotFlags.isShowShimmeringPlaceholder
      val showMessageBody by
        remember(isShowShimmeringPlaceholder) {
          derivedStateOf {
            // The body shows if the flag is off, if any chunk has arrived, or if the message has
            // finished. For example, with the flag on, no chunks and inProgress true, all three
            // terms are false, so the shimmer shows; the first chunk flips it to true.
            !studioBotFlags.isShowShimmeringPlaceholder ||
              message.hasChunks.value ||
              // When the flag is off, we show the final result regardless
              // of the message completion state
              !message.inProgress.value
          }
        }

      // The incoming content waits 100 ms, then fades in over 200 ms while sliding up from
      // slideAmount pixels over 100 ms. The outgoing content fades out over the first 100 ms, so
      // the old view is gone before the new one starts to appear. It is keyed on slideAmount, so
      // the lambda is rebuilt only when the density changes.
      val transitioning: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform =
        remember(slideAmount) {
          {
            (fadeIn(animationSpec = tween(200, 100)) +
                slideInVertically(
                  animationSpec = tween(100, 100),
                  initialOffsetY = { slideAmount }
                )) togetherWith
                fadeOut(animationSpec = tween(100, 0))
          }
        }

      // The message body (Markdown text), or a placeholder until it can be shown
      AnimatedContent(targetState = showMessageBody, transitionSpec = transitioning) {
        // The branch uses the lambda's own state argument, not showMessageBody, so each side of a
        // running transition keeps drawing the content it was created for.
        if (it) {
          MessageBody(
            message,
            tag,
            projectProvider,
            copyPasteManager,
            onShowActions,
            onDisposeActions,
            Modifier
          )
        } else {
          // Show a text shimmer placeholder while we wait for the first chunks (thus body) to arrive
          ShimmerTextPlaceholder(tag, Modifier.fillMaxWidth())
        }
      }

      // Animate spacers
      val areFeedbackButtonsVisible by remember {
        // Feedback counts as visible only once the message is finished and a feedback model
        // exists; a null model means no feedback row, even after completion.
        derivedStateOf { !message.inProgress.value && message.feedbackModel.value != null }
      }

      // Whether to show a spacer between the message body (markdown text)
      // and anything below (chunks, citations, file usage, feedback)
      val hasContentBelowBody by remember {
        derivedStateOf {
          // This is true if any section below the body will be drawn; it only feeds the spacer
          // height below.
          areFeedbackButtonsVisible ||
            message.hasVerifiedChunks.value ||
            message.hasIncludedFiles.value ||
            message.hasWebCitations.value ||
            message.hasPromptCitations.value
        }
      }

      // We animate transitions between chunks not being present (height == 0)
      // and spacer being present
      val spacerHeight by animateDpAsState(
        when {
          // no spacer if chunks are not present and the message is no longer in progress
          !message.hasChunks.value && !message.inProgress.value -> 0.dp

          // The first branch wins even when other content exists: a finished message without
          // chunks gets 0 dp. For example, a completed reply with only web citations has no gap
          // here, while an in-progress reply with feedback pending gets chunksGapHeight.
          // animateDpAsState eases between these heights instead of jumping.
          hasContentBelowBody -> StudioBotComposeUi.Timeline.History.Message.chunksGapHeight

          else -> 0.dp
        }
      )

      // Spacer between message body and verified chunks (if present),
      // file usage (if present) and citations block (if present).
      Spacer(modifier = Modifier.height(spacerHeight))

      // Only the enter animation is set; hiding uses the default exit of AnimatedVisibility.
      AnimatedVisibility(
        visible = message.hasVerifiedChunks.value,
        enter = expandVertically(animationSpec = tween(100, 0))
      ) {
        Column {
          VerifiedChunks(message, tag, projectProvider, onShowActions, onDisposeActions, Modifier.fillMaxWidth())

          // The gap after verified chunks appears when no files or citations follow, or when the
          // feedback row will follow. For example, chunks followed by web citations with no
          // feedback give false, so the citations sit directly under the chunks.
          val verifiedChunksSpacerVisible by remember {
            derivedStateOf {
              !(message.hasIncludedFiles.value ||
                message.hasWebCitations.value ||
                message.hasPromptCitations.value) || areFeedbackButtonsVisible
            }
          }
          if (verifiedChunksSpacerVisible) {
            Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.History.Message.chunksGapHeight))
          }

        }
      }

      AnimatedVisibility(
        visible = message.hasIncludedFiles.value,
        enter = expandVertically(animationSpec = tween(100, 0))
      ) {
        Column {
          IncludedFilesBlock(
            tag.fileUsage,
            message.fileUsage.value,
            SmlIconsCompose.fileUsage,
            SmlBundle.message("sml.studiobot.includedFiles.title"),
            projectProvider,
            Modifier.fillMaxWidth()
          )

          // The same rule as after verified chunks, but only the two citation blocks count as
          // later sections here.
          val includedFilesSpacerVisible by remember {
            derivedStateOf {
              !(message.hasWebCitations.value ||
                message.hasPromptCitations.value) || areFeedbackButtonsVisible
            }
          }

          if (includedFilesSpacerVisible) {
            Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.History.Message.chunksGapHeight))
          }
        }
      }

      AnimatedVisibility(
        visible = message.hasWebCitations.value,
        enter = expandVertically(animationSpec = tween(100, 0))
      ) {
        Column {
          CitationsBlock(
            tag.webCitations,
            message.webCitations,
            SmlIconsCompose.citations,
            SmlBundle.message("sml.studiobot.citations.title"),
            projectProvider,
            Modifier.fillMaxWidth()
          )

          // Only prompt citations follow web citations, so the gap depends on that block and on
          // feedback.
          val webCitationsSpacerVisible by remember {
            derivedStateOf {
              !message.hasPromptCitations.value || areFeedbackButtonsVisible
            }
          }
          if (webCitationsSpacerVisible) {
            Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.History.Message.chunksGapHeight))
          }
        }
      }

      AnimatedVisibility(
        visible = message.hasPromptCitations.value,
        enter = expandVertically(animationSpec = tween(100, 0))
      ) {
        Column {
          CitationsBlock(
            tag.promptCitations,
            message.promptCitations,
            SmlIconsCompose.promptCitations,
            SmlBundle.message("sml.studiobot.prompt.citations.title"),
            projectProvider,
            Modifier.fillMaxWidth()
          )

          // Prompt citations are the last optional block, so their gap is added only when the
          // feedback row follows.
          if (areFeedbackButtonsVisible) {
            Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.History.Message.chunksGapHeight))
          }

        }
      }

      // The raw inProgress value and feedback model are passed here, not
      // areFeedbackButtonsVisible.
      FeedbackButtons(
        message.inProgress.value,
        message.feedbackModel.value,
        tag,
        projectProvider,
        Modifier.fillMaxWidth()
      )
    }
  }
}

// Builds the "included files" block of a timeline message: a header button that toggles the
// list, and an animated section that renders the included files as markdown.
@Composable
private fun IncludedFilesBlock(
  fileUsageTag: LayoutTags.Timeline.Content.History.Message.FileUsage,
  fileUsage: FileUsage,
  icon: IntelliJIconKey,
  title: String,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  // The focus manager is captured during composition so the click handler can clear focus right
  // after it toggles the list.
  val focusManager = LocalFocusManager.current
  Column(
    modifier =
      modifier.testTag(fileUsageTag.root),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The expand state is kept with remember only, so it starts collapsed and resets whenever this
    // block leaves composition, for example when hasIncludedFiles turns false.
    var showAll by remember { mutableStateOf(false) }
    val markdown =
      remember(fileUsage.includedFiles) {
        // Each included file becomes one markdownLine result, and the results are joined with
        // newlines; two files give a two-line document. The key is the includedFiles collection,
        // so the text is rebuilt only when that key changes.
        fileUsage.includedFiles.joinToString("\n") { filePath ->
          markdownLine(filePath)
        }
      }
    val markdownProcessor = LocalMarkdownProcessor.current
    // Parsing is keyed on the markdown string alone, so it happens once per distinct text and not
    // on every recomposition. A different processor arriving with the same text would not trigger
    // a new parse.
    val markdownBlocks =
      remember(markdown) { markdownProcessor.processMarkdownDocument(markdown) }
    // Each click flips showAll and then clears focus. The list below reacts through
    // AnimatedVisibility.
    ActionButton(
      onClick = {
        showAll = !showAll
        focusManager.clearFocus()
      },
      modifier = Modifier.testTag(fileUsageTag.headerButton),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        Icon(
          key = icon,
          contentDescription = null,
          modifier = Modifier.testTag(fileUsageTag.titleIcon),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          text = title,
          modifier = Modifier.testTag(fileUsageTag.titleLabel),
          fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The chevron rotates from 0 to 180 degrees as the list opens, so the down arrow points up
        // while the list is expanded. animateFloatAsState animates the turn in both directions.
        val chevronRotation by
          animateFloatAsState(
            if (showAll) {
              180f
            } else {
              0f
            }
          )
        Icon(
          key = AllIconsKeys.General.ChevronDown,
          contentDescription = null,
          modifier =
            Modifier.rotate(
              degrees = chevronRotation
            ),
        )
      }
    }
    // Opening uses the expressive spring for both damping and stiffness. Closing reuses the same
    // damping but uses Spring.StiffnessMedium, so opening and closing can run at different speeds.
    AnimatedVisibility(
      visible = showAll,
      enter = fadeIn() + expandVertically(
        animationSpec = spring(
                dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
                stiffness = MotionTokens.Expressive.springFastSpatialStiffness,
            )
      ),
      exit = fadeOut() + shrinkVertically(
        animationSpec = spring(dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
            stiffness = Spring.StiffnessMedium)
      ),
    ) {
      Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
      ) {
        Spacer(modifier = Modifier.height(8.dp))
        // The list is rendered as non-selectable markdown over the citations background and
        // padding. The URL handler is remembered per projectProvider and reads
        // projectProvider.project at click time, not when the block is composed.
        Markdown(
          markdownBlocks,
          markdown,
          modifier =
            Modifier.testTag(fileUsageTag.markdown)
              .background(
                StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.background,
                RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.cornerRadius)
              )
              .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.innerPadding),
          selectable = false,
          onUrlClick =
            remember(projectProvider) {
              { url: String -> handleUrlClick(projectProvider.project, url) }
            },
        )
      }
    }
  }
}
