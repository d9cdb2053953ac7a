/*
 * Renders one single-file edit tool call in the chat timeline as a header card plus, while the
 * edit awaits a decision, a row of accept, reject and auto-accept actions. The public entry builds
 * a SingleFileEditToolController from the handler, metadata and a composition coroutine scope,
 * then delegates to the overload that takes a controller and overridable callbacks. That overload
 * collects the handler's state flow, and each new state recomposes both the header (ToolCall) and
 * the outcome area below it. In the DiffComputed state the header shows a clickable file name that
 * jumps to the first added line, the removed and added line counts, a diff-view button and a
 * scrollable Markdown rendering of the change. fillWidthOfParent lets that code area reach past
 * the card's horizontal padding.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.util.Icon
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.util.Diffs
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import icons.SmlIconsCompose

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Wires the real controller to the testable overload below, so callers only supply the handler,
 * metadata and the chunk's test tag.
 */
@Composable
fun SingleFileEditToolCall(
  toolHandler: SingleFileEditHandler,
  metadata: SmlMetadata,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  modifier: Modifier = Modifier,
) {
  val coroutineScope = rememberCoroutineScope()
  // remember has no keys, so the controller is created once per composition and keeps the first
  // toolHandler, metadata and scope even if later recompositions pass different ones.
  val toolController = remember { SingleFileEditToolController(toolHandler, metadata, coroutineScope) }

  return SingleFileEditToolCall(toolController, chunkTag, modifier)
}

/** 
 * This is a wrapping around the ToolCall UI elements in a column, abstracting from business logic.
 * Useful in testing without wiring other dependencies.
 */
@VisibleForTesting
@Composable
fun SingleFileEditToolCall(
  controller: SingleFileEditToolController,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  modifier: Modifier = Modifier,
  toolCallModifier: Modifier = Modifier,
  openInDiffView: (Project, VirtualFile, String, String) -> Unit = { project, file, before, after ->
    controller.openInDiffView(project, file, before, after)
  },
  onManualAccept: () -> Unit = {
    controller.reportManuallyAccepted()
    controller.approvalController.onApproval()
  },
  onRejection: () -> Unit = {
    controller.reportRejected()
    controller.approvalController.onRejection()
  },
  onEnableAutoAccept: () -> Unit = { controller.approvalController.onEnableAutoApprove()},
  onClickFilePath: (project : Project, file : VirtualFile, lineNumber: Int, column: Int) -> Unit =
    { project, file, lineNumber, column ->
      controller.onFilePathClicked(project, file, lineNumber, column)
    },
) {
  // collectAsState subscribes to the handler's state flow, so every new SingleFileEditHandlerState
  // recomposes both the header and the outcome area below it.
  val state by controller.editFileHandler.state.collectAsState()

  val testTag =
    LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.WriteFileToolCall(chunkTag)
  Column(modifier = modifier) {
    ToolCall(testTag, state, controller, onClickFilePath, openInDiffView, toolCallModifier)

    Spacer(Modifier.height(8.dp))

    // Only a computed diff has an outcome to show. Every other state leaves just the header and
    // the 8 dp spacer.
    when (val fileState = state) {
      is SingleFileEditHandlerState.DiffComputed -> {
        val diffApplied = fileState.diffApplied
        // diffApplied is three-valued: true means the edit was accepted, false means rejected, and
        // null means no decision yet.
        when (diffApplied) {
          true -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(key = AllIconsKeys.General.GreenCheckmark, contentDescription = "")
              Spacer(Modifier.width(5.dp))
              Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.accepted"))
            }
          }
          false -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(
                key = AllIconsKeys.Actions.Cancel,
                contentDescription = null,
                tint = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
              )
              Spacer(Modifier.width(5.dp))
              Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.rejected"))
            }
          }
          null -> {
            // Only the undecided case offers the accept, reject and auto-accept callbacks, so the
            // buttons disappear once the handler reports a decision.
            WaitingState(onManualAccept, testTag, onRejection, onEnableAutoAccept)
            Spacer(Modifier.height(24.dp))
            Text(
              SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.waiting"),
              color = JewelTheme.globalColors.text.info,
            )
            Spacer(Modifier.height(24.dp))
          }
        }
      }
      else -> {}
    }
  }
}

@Composable
private fun ToolCall(
  baseTestTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.WriteFileToolCall,
  state: SingleFileEditHandlerState,
  toolController: SingleFileEditToolController,
  onClickFilePath: (project : Project, file : VirtualFile, lineNumber: Int, column : Int) -> Unit,
  openInDiffView: (Project, VirtualFile, String, String) -> Unit,
  modifier: Modifier = Modifier,
) {
  ToolCallContainer(
    modifier = modifier.testTag(baseTestTag.root),
  ) {
    // Picks the header content for the current state. States not listed fall to the empty else
    // branch and leave the container blank.
    when (state) {
      SingleFileEditHandlerState.Initializing -> {
        Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.initializing"))
      }
      is SingleFileEditHandlerState.Invoked -> {
        Column(Modifier.fillMaxWidth()) {
          Row(verticalAlignment = Alignment.Top) {
            // Shows only the last path segment, for example "app/src/Main.kt" becomes "Main.kt". A
            // path without "/" is shown whole.
            Text(state.path.substringAfterLast("/"))
          }
        }
      }
      is SingleFileEditHandlerState.Restored -> {
        Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(key = AllIconsKeys.Actions.Edit, contentDescription = null, modifier = Modifier.padding(start = 2.dp))
            Spacer(Modifier.width(4.dp))
            // The restored message receives the edited or not-edited wording first and the file
            // name second, chosen by state.applied.
            Text(
              SmlBundle.message(
                "sml.studiobot.timeline.agent.tool.singleFileEdit.restored",
                if (state.applied) SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.restored.edited") else SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.restored.noEdit"),
                state.path.substringAfterLast("/")
              ),
              style = Typography.medium()
            )
          }
        }
      }
      is SingleFileEditHandlerState.Error -> {
        Row(verticalAlignment = Alignment.Top) {
          Icon(key = SmlIconsCompose.error, contentDescription = null)
          Spacer(Modifier.width(4.dp))
          Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error", state.path, state.cause))
        }
      }
      is SingleFileEditHandlerState.DiffComputed -> {
        // Keyed on state.file, so diffComputedEffect runs once per file value. It is cancelled and
        // restarted only when the file changes, not when other fields such as diffApplied change.
        LaunchedEffect(state.file) {
          diffComputedEffect(state.file, toolController, state)
        }
        
        val diff = state.diff
        val file = state.file
        Column {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
              Spacer(Modifier.width(5.dp))
              // Only an accepted edit gets the past-tense create or edit wording. A rejected
              // (false) or pending (null) edit both show the proposal wording.
              if (state.diffApplied == true) {
                if (state.isNewFile) {
                  Text(text = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.create"), style = Typography.medium())
                } else {
                  Text(text = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edit"), style = Typography.medium())
                }
              } else {
                if (state.isNewFile) {
                  Text(text = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeCreate"), style = Typography.medium())
                } else {
                  Text(text = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeEdit"), style = Typography.medium())
                }
              }
              Spacer(Modifier.width(2.dp))
              // The icon and its spacers appear only when the controller provides a file icon.
              toolController.fileIcon?.let {
                Spacer(modifier = Modifier.width(3.dp))
                Icon(it)
                Spacer(Modifier.width(2.dp))
              }
              val name = buildAnnotatedString {
                // Without a file we just show its name; it's not clickable.
                if (file == null) {
                  // With no VirtualFile there is nothing to open, so the name is plain text and no
                  // listener is built.
                  append(state.path.substringAfterLast("/"))
                } else {
                  // Underlined path style for the link
                  val pathStyle = Typography.medium().toSpanStyle().merge(
                    SpanStyle(
                      textDecoration = TextDecoration.Underline,
                    )
                  )

                  // Define the LinkInteractionListener
                  val listener = remember(state, onClickFilePath, file) {
                    // The click target is computed on each click by scanning the parsed diff. The
                    // listener is rebuilt only when the state, the callback or the file changes.
                    LinkInteractionListener {
                      // These defaults are what gets passed when the diff contains no added line:
                      // line -1, column 0.
                      var lineNumber = -1
                      var column = 0
                      // The label lets the inner loop stop the whole scan as soon as the first
                      // addition in any hunk is found.
                      hunks@ for (hunk in Diffs.parseDiff(state.diff.diff)) {
                        val hunkLines = hunk.content.lines()

                        // Counts the context lines (leading space) before the first addition in
                        // this hunk. Removed lines ("-") neither advance the count nor stop the
                        // scan. For example, with newFileStartLine 10 and lines " a", " b", "-c",
                        // "+  d", the count reaches 2 and lineNumber becomes 10 + 2 - 1 = 11.
                        var modelPosition = 0
                        for (hunkLine in hunkLines) {
                          if (hunkLine.startsWith(" ")) {
                            modelPosition++
                            continue
                          }
                          if (hunkLine.startsWith("+")) {
                            // Found the addition, emit the line number
                            lineNumber = hunk.newFileStartLine + modelPosition - 1
                            // Count the leading whitespace after the "+" marker.
                            for (i in 1..<hunkLine.length) {
                              // Starts at index 1 to skip the "+" marker and counts each leading
                              // whitespace character, a tab included, as one column. In "+  d"
                              // that gives column 2.
                              if (!hunkLine[i].isWhitespace()) {
                                break
                              }
                              column++
                            }
                            // Later hunks are never examined once an addition is found, even if an
                            // earlier hunk had no additions.
                            break@hunks // Only the first addition is used.
                          }
                        }
                      }
                      // Called even when no addition exists, in which case it receives line -1 and
                      // column 0.
                      onClickFilePath(state.project, file, lineNumber, column)
                    }
                  }
                  // Makes only the file name clickable, underlined with the medium typography
                  // style, and routes clicks to the listener above.
                  withLink(
                    LinkAnnotation.Clickable(
                      tag = "file_link",
                      styles = TextLinkStyles(style = pathStyle),
                      linkInteractionListener = listener,
                    ),
                  ) {
                    append(state.path.substringAfterLast("/"))
                  }
                }
              }
              Spacer(Modifier.width(2.dp))
              // The inline label shows only the file name, and hovering shows the full state.path.
              Tooltip(
                {
                  Text(state.path)
                },
                content = {
                  tooltipLabel(name)
                }
              )
              Spacer(Modifier.width(4.dp))
              // Builds the change summary, for example minus 3 and plus 5 become "-3 +5", with
              // removals in the diffMinus color and additions in the diffPlus color.
              val minusplus = buildAnnotatedString {
                withStyle(
                  SpanStyle(
                    color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
                    fontWeight = FontWeight.SemiBold
                  )
                ) {
                  append("-${diff.minus}")
                }
                append(" ")
                withStyle(
                  SpanStyle(
                    color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
                    fontWeight = FontWeight.SemiBold
                  )
                ) {
                  append("+${diff.plus}")
                }
              }
              // Limited to one line and ellipsized so a narrow card truncates the counts instead
              // of wrapping them.
              Text(text = minusplus, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Typography.medium())
            }
            Spacer(Modifier.width(8.dp))
            // The diff-view button needs a VirtualFile, so it is hidden whenever state.file is
            // null.
            if (file != null) {
              // Button to open the diff view
              Row(verticalAlignment = Alignment.Top) {
                IconActionButton(
                  AllIconsKeys.Actions.Diff,
                  null,
                  onClick = remember(openInDiffView, state, file) {
                    {
                      // Opens the diff view with the stored before and after text, not with the
                      // unified diff string.
                      openInDiffView(state.project, file, state.diff.before, state.diff.after)
                    }
                  },
                  iconClass = AllIconsKeys.Actions.Diff.iconClass,
                  tooltip = { Text("Show diff") },
                )
              }
            }
          }
          // A new file is fenced with a language name looked up from its extension, or with no
          // language if there is no file or no match. An existing file is fenced as a "diff" block
          // of the unified diff.
          val diffCode = if (state.isNewFile) {
            """
                |```${file?.extension?.let { MimeType.fromExtension(it) }?.let { it.markdownLanguageName() } ?: ""}
                |${diff.after}
                |```
              """.trimMargin()
          } else {
          """
                |```diff
                |${diff.diff}
                |```
              """.trimMargin()
          }

          // The block handed to Markdown always wraps diff.diff with DIFF_MIMETYPE. The new-file
          // case is signalled separately through isNewFile on CustomDiffBlockRenderer.
          val codeBlock =
            MarkdownBlock.CodeBlock.FencedCodeBlock(diff.diff, DIFF_MIMETYPE, null)
          val verticalScrollState = rememberScrollState()
          val scrollbarAdapter = rememberScrollbarAdapter(verticalScrollState)
          // Track the minimum width the container can display within, so the content can expand
          // to its own width while scrolling horizontally.
          val horizontalScrollState = rememberScrollState()
          // Shared between the layout modifier and the renderer callback, so what the renderer
          // reports is what the layout step reads. It starts at 0 until a value is reported.
          val minimumMarkdownContentWidth = remember { mutableFloatStateOf(0f) }

          // Order matters because each modifier measures what follows it. The width is widened
          // first, then capped at 250 dp in height with a scrim and vertical scrolling, then the
          // minimum width is applied, and only then horizontal scrolling, so long lines scroll
          // sideways inside a bounded width.
          val scrollBarModifier = Modifier
            .fillWidthOfParent(6.dp)                // Use the parent's max width.
            .padding(top = 6.dp)                    // Some vertical offset.
            .heightIn(max = 250.dp)                 // Max height of 250.
            .verticalScrollScrim(                   // add a scrim to the bottom if we're scrollable
              scrollbarAdapter = scrollbarAdapter,
              scrimColor = JewelTheme.globalColors.panelBackground,
            )
            .verticalScroll(verticalScrollState)    // Use the standard vertical scroll.
            .layout(remember { minimumWidthLayout(minimumMarkdownContentWidth) }) // Track our minimum width
            .horizontalScroll(horizontalScrollState) // Finally add horizontal scroll, which will base its scroll on what it gets from the layout above it.

          // Renders through CustomDiffBlockRenderer with a remembered callback that feeds
          // minimumMarkdownContentWidth back to the layout step above.
          Markdown(
            listOf(codeBlock),
            diffCode,
            scrollBarModifier,
            blockRenderer = CustomDiffBlockRenderer(state.isNewFile, JewelTheme.markdownStyling, remember { minimumWidthCallback(minimumMarkdownContentWidth) }))
        }
      }
      else -> {
        // do nothing
      }
    }
  }
}

/**
 * Holds the pending-decision actions. DisableSelection keeps their labels out of any surrounding
 * text selection, and FlowRow moves actions to a new line, 5 dp apart, when the row is too narrow.
 */
@Composable
private fun WaitingState(
  onManualAccept: () -> Unit,
  baseTestTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.WriteFileToolCall,
  onRejection: () -> Unit,
  onEnableAutoAccept: () -> Unit,
  modifier: Modifier = Modifier,
) {
  DisableSelection {
    FlowRow(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
      // The three callbacks are passed through unchanged, so the defaults in the public overload
      // decide what accept, reject and auto-accept report and do.
      waitingActions(onManualAccept, baseTestTag, onRejection, onEnableAutoAccept)
    }
  }
}

/** 
 * Lets the content extend over the parent's horizontal padding by widening the maximum width by
 * [parentPadding] on each side, then fills the available width.
 */
fun Modifier.fillWidthOfParent(parentPadding: Dp) =
  this
    .layout { measurable, constraints ->
      // Change the constraints width
      val modifiedConstraints: Constraints = constraints.copy(
        maxWidth = constraints.maxWidth + 2 * parentPadding.roundToPx(),
      )

      // Measure composable with modified constraints
      val placeable = measurable.measure(modifiedConstraints)

      // Declare the size of the composable as the measured size
      val width = placeable.width
      // The measured size can exceed the incoming maxWidth. For example, a maxWidth of 300 px with
      // 6 dp padding at density 2 becomes 300 + 2 × 12 = 324 px, and the trailing fillMaxWidth,
      // being inner to this layout, fills that widened width.
      val height = placeable.height

      // Reports the child's own measured size as this node's size, so the widened width is passed
      // up to the parent, and fillWidthPlacement decides where the child is placed.
      layout(width, height) {
        fillWidthPlacement(placeable)
      }
    }
    .fillMaxWidth()
