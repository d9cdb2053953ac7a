/*
 * Renders one code chunk of a chat message as a bordered box holding a header row, a divider and
 * the code body, with optional chip buttons below it. CodeBlockWithActions splits the chunk's
 * actions into icon buttons and chip buttons by whether they have an icon. It also owns the diff
 * view-mode flag, which flows down through Header and TopActionsToolbar to the toggle button and
 * across to DiffCodeBlock. Diff bodies are shown either as formatted diffs or as plain code built
 * by getSimplifiedDiffViewFencedCodeBlock; other bodies go straight to BasicCodeBlock. Every
 * action button builds a project data context and invokes the action through ActionUtil.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.timeline.CodeChunkTransferableData
import com.android.studio.ml.util.Icon
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.common.annotations.VisibleForTesting
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.ide.CopyPasteManager

import icons.SmlIconsCompose

import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.disabled
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Editor colour keys looked up once at file load; DiffStatsDisplay reads their background colours
 * from the global scheme to tint the added and deleted line counts.
 */
val insertedKey: TextAttributesKey = TextAttributesKey.find("DIFF_INSERTED")
val deletedKey: TextAttributesKey = TextAttributesKey.find("DIFF_DELETED")

@Composable
fun CodeBlockWithActions(
  chunk: ComposeChunk.Code,
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  styling: MarkdownStyling.Code.Fenced,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
  fileInfo: CodeChunkFileInfo? = null,
  @VisibleForTesting formattedDiffRenderer: (@Composable () -> Unit)? = null,
) {
  // Re-runs whenever the action list or the callback instance changes; an empty list is never
  // reported.
  LaunchedEffect(chunk.actions, onShowActions) {
    if (chunk.actions.isNotEmpty()) {
      onShowActions(chunk.actions)
    }
  }

  // The dispose callback receives the action list captured when the effect started, so a key
  // change reports the old list. Unlike the show effect, it fires even when that list is empty.
  DisposableEffect(chunk.actions, onDisposeActions) { onDispose { onDisposeActions(chunk.actions) } }

  Column(
    modifier = modifier.testTag(codeBlockTag.root),
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Separate actions with an icon from the ones shown as chip buttons
    val (iconButtonActions, chipButtonActions) =
      remember(chunk.actions) { chunk.actions.partition { it.icon != null } }

    // The shape is shared by the background and the border so both round the same corners.
    val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize)
    // Keyed on the block index, so each code block keeps its own saved view mode and the mode
    // resets if the index changes. It starts false, meaning diffs first appear in the simplified
    // view.
    var showFormattedDiff by
      rememberSaveable(codeBlockTag.index) { mutableStateOf(false) }
    val onToggleDiffViewMode: (isFormatted: Boolean) -> Unit = { showFormattedDiff = it }

    Column(
      modifier =
        Modifier.fillMaxWidth()
          .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor, shape = shape)
          .border(
            width = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
            shape = shape,
          ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Passing isFinished as canShowActions hides the whole top toolbar, copy button included,
      // until the chunk has finished.
      Header(
        message = message,
        chunk = chunk,
        codeBlockTag = codeBlockTag,
        iconButtonActions = iconButtonActions,
        canShowActions = chunk.isFinished,
        projectProvider = projectProvider,
        showFormattedDiff = showFormattedDiff,
        onToggleDiffViewMode = onToggleDiffViewMode,
        fileInfo = fileInfo,
      )

      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
        thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
      )

      // Only a block whose markdown mime type equals DIFF_MIMETYPE gets the diff renderer and the
      // view-mode flag; every other block is highlighted as-is.
      if (chunk.markdownBlock.mimeType == DIFF_MIMETYPE) {
        DiffCodeBlock(
          block = chunk.markdownBlock,
          styling = styling,
          showFormattedDiff = showFormattedDiff,
          projectProvider = projectProvider,
          modifier =
            Modifier.fillMaxWidth().testTag(codeBlockTag.code),
          formattedDiffRenderer = formattedDiffRenderer,
        )
      } else {
        BasicCodeBlock(
          block = chunk.markdownBlock,
          textStyle = styling.editorTextStyle,
          modifier =
            Modifier.fillMaxWidth().testTag(codeBlockTag.code),
        )
      }
    }

    // Render chip buttons/action below the outline if there are any actions to show
    if (chipButtonActions.isNotEmpty() && chunk.isFinished) {
      // Chips appear only for a finished chunk, matching the top toolbar's rule.
      BottomCodeActionToolbar(
        chipButtonActions = chipButtonActions,
        projectProvider = projectProvider,
        bottomActionsTag = codeBlockTag.bottomActions,
      )
    }
  }
}

/** Header for a code block. It contains a label and buttons for the actions */
@Composable
private fun Header(
  message: ComposeMessage,
  chunk: ComposeChunk.Code,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  iconButtonActions: List<ChunkAction>,
  canShowActions: Boolean,
  projectProvider: ProjectProvider,
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (isFormatted: Boolean) -> Unit,
  fileInfo: CodeChunkFileInfo?,
) {
  // Children are laid out left to right as label, optional diff stats, then the toolbar.
  Row(
    modifier = Modifier.fillMaxWidth().padding(4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Left aligned elements
    HeaderLabel(chunk, codeBlockTag, fileInfo, Modifier.padding(horizontal = 2.dp, vertical = 5.dp))

    // Diff stats display
    if (chunk.codeDiffStats != null) {
      DiffStatsDisplay(diffStats = chunk.codeDiffStats)
    }

    // Right aligned elements for icon buttons
    if (canShowActions) {
      // The weighted spacer takes all the leftover width, which pushes the toolbar to the right
      // edge. It is added only together with the toolbar.
      Spacer(Modifier.weight(1f))

      TopActionsToolbar(
        chunk = chunk,
        message = message,
        iconButtonActions = iconButtonActions,
        projectProvider = projectProvider,
        codeBlockTag = codeBlockTag,
        showFormattedDiff = showFormattedDiff,
        onToggleDiffViewMode = onToggleDiffViewMode,
      )
    }
  }
}

/**
 * Picks the label by priority: file icon and name when fileInfo is given, otherwise the bold
 * display name of the code language, otherwise nothing.
 */
@Composable
private fun HeaderLabel(
  chunk: ComposeChunk.Code,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  fileInfo: CodeChunkFileInfo?,
  modifier: Modifier = Modifier,
) {
  if (fileInfo != null) {
    // Use the file icon and file name if provided.
    Row(
      modifier = modifier.testTag(codeBlockTag.header.root),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // The icon is optional, so a file with no icon shows just its name.
      if (fileInfo.icon != null) {
        Icon(fileInfo.icon, modifier = Modifier.testTag(codeBlockTag.header.fileIcon))
      }
      Text(text = fileInfo.fileName, modifier = Modifier.testTag(codeBlockTag.header.fileName))
    }
  } else if (chunk.code.language != null) {
    Text(
      text = displayName(chunk.code.language),
      modifier = modifier.testTag(codeBlockTag.header.languageName),
      fontWeight = FontWeight.Bold,
    )
  }
}

/** Toolbar with the copy button, the icon buttons for the actions and the diff view toggle. */
@OptIn(ExperimentalJewelApi::class)
@Composable
private fun TopActionsToolbar(
  chunk: ComposeChunk.Code,
  message: ComposeMessage,
  iconButtonActions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (isFormatted: Boolean) -> Unit,
) {
  val topActionsTag = codeBlockTag.topActions
  Row(
    modifier = Modifier.testTag(topActionsTag.root),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Diff code blocks copy the new text from the code block integration metadata, if there is any.
    if (chunk.code.language == com.android.tools.idea.studiobot.MimeType.DIFF) {
      // When no integration metadata exists for this block index, no copy button is drawn at all.
      // Otherwise the metadata's newText is copied instead of the raw diff.
      message.getCodeBlockIntegrationMetadataForCode(codeBlockTag.index)?.let {
        CopyButton(message, chunk, topActionsTag.copyButton, it.newText)
      }
    } else {
      CopyButton(message, chunk, topActionsTag.copyButton)
    }

    // Icons and test tags are picked by action type. An action of any other type hits continue and
    // gets no button.
    for (action in iconButtonActions) {
      val icon =
        when (action) {
          is ChunkAction.ApplyChanges -> SmlIconsCompose.diffEditor
          is ChunkAction.AcceptChanges -> AllIconsKeys.General.GreenCheckmark
          is ChunkAction.InsertAtCursor -> AllIconsKeys.Actions.RunToCursor
          is ChunkAction.InsertIntoNewFile -> AllIconsKeys.Actions.OpenNewTab
          is ChunkAction.ScratchFile -> AllIconsKeys.Scope.Scratches
          is ChunkAction.InsertDependencies -> SmlIconsCompose.addDependency
          else -> continue
        }

      val actionTestTag =
        when (action) {
          is ChunkAction.ApplyChanges -> topActionsTag.applyChangesButton
          is ChunkAction.AcceptChanges -> topActionsTag.acceptChangesButton
          is ChunkAction.InsertAtCursor -> topActionsTag.insertAtCursorButton
          is ChunkAction.InsertIntoNewFile -> topActionsTag.insertIntoNewFileButton
          is ChunkAction.ScratchFile -> topActionsTag.scratchFileButton
          is ChunkAction.InsertDependencies -> topActionsTag.insertDependenciesButton
          else -> continue
        }

      // The click wraps the current project in a data context and invokes the action with an empty
      // place string.
      IconActionButton(
        icon,
        action.text,
        onClick = {
          val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
          val event = AnActionEventCompat.createFromDataContext("", null, dataContext)
          ActionUtil.invokeAction(action, event, null)
        },
        modifier =
          Modifier.testTag(actionTestTag)
            .alpha(
              if (action.enabled.value) {
                // Disabled actions are faded to 30% opacity and also receive the disabled colour
                // filter.
                1f
              } else {
                0.3f
              }
            ),
        enabled = action.enabled.value,
        colorFilter = if (action.enabled.value) null else ColorFilter.disabled(),
        iconClass = icon.iconClass,
        tooltip = { Text(action.text) },
      )
    }
    // The toggle is shown only when the code language is DIFF, after all action buttons.
    if (chunk.code.language == com.android.tools.idea.studiobot.MimeType.DIFF) {
      DiffViewToggleButton(showFormattedDiff, onToggleDiffViewMode, topActionsTag.diffToggle)
    }
  }
}

/**
 * Turns a unified diff into plain code showing the resulting text. File headers and removed lines
 * are dropped, and a hunk header becomes a "// Hidden Lines" marker only when some non-blank line
 * was kept before it. Added lines lose their '+', and context lines pass through unchanged. For
 * example, "--- a/x", "+++ b/x", "@@ -1 +1 @@", " foo", "-bar", "+baz" yields " foo\n baz", with
 * no marker because nothing was kept yet.
 */
@VisibleForTesting
fun getSimplifiedDiffViewFencedCodeBlock(diffString: String): MarkdownBlock.CodeBlock.FencedCodeBlock {
  val sourceLines = diffString.lines()
  val cleanedLines = mutableListOf<String>()

  for (line in sourceLines) {
    when {
      // Skip header lines (e.g., --- a/file.txt, +++ b/file.txt) as they are redundant.
      line.startsWith("--- ") -> continue
      // This header check must come before the generic '+' branch; otherwise "+++ b/x" would be
      // kept as an added line with text "++ b/x".
      line.startsWith("+++ ") -> continue

      // Skip deleted lines as we only want the added lines in the diff view.
      line.startsWith("-") -> continue

      // Hunk headers never reach the output themselves; the blank-line check also keeps a marker
      // from following an empty line.
      line.startsWith("@@ ") -> {
        // Add a "// Hidden Lines" separator to indicate skipped lines, but avoid adding
        // duplicates.
        if (cleanedLines.isNotEmpty() && cleanedLines.last().isNotBlank()) {
          cleanedLines.add("// Hidden Lines")
        }
        continue
      }

      line.startsWith("+") -> {
        // Replace the leading '+' of added lines with a space.
        cleanedLines.add(" " + line.substring(1))
      }

      else -> cleanedLines.add(line)
    }
  }
  // The language is inferred from the full original diff, not from the cleaned lines, and becomes
  // the mime type used for highlighting.
  val cleanedContent = cleanedLines.joinToString("\n")
  val inferredLanguage = inferLanguageMimeTypeFromDiff(diffString)
  return MarkdownBlock.CodeBlock.FencedCodeBlock(
    content = cleanedContent,
    mimeType = inferredLanguage,
  )
}

/**
 * Chooses between the formatted diff and the simplified code view using the flag owned by
 * CodeBlockWithActions.
 */
@Composable
fun DiffCodeBlock(
  block: MarkdownBlock.CodeBlock,
  styling: MarkdownStyling.Code.Fenced,
  showFormattedDiff: Boolean,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding,
  @VisibleForTesting formattedDiffRenderer: (@Composable () -> Unit)? = null,
) {
  if (showFormattedDiff) {
    // A supplied formattedDiffRenderer replaces FormattedDiffCodeBlock entirely; the block,
    // styling and padding are then unused.
    return formattedDiffRenderer?.invoke()
      ?: FormattedDiffCodeBlock(
        block = block,
        styling = styling,
        projectProvider = projectProvider,
        modifier = modifier,
        contentPadding = contentPadding,
      )
  } else {
    // Remembered per content string, so the diff is re-parsed only when the text changes, for
    // example as more of it streams in.
    val simplifiedDiffViewBlock =
      remember(block.content) { getSimplifiedDiffViewFencedCodeBlock(block.content) }
    BasicCodeBlock(
      block = simplifiedDiffViewBlock,
      textStyle = styling.editorTextStyle,
      modifier = modifier,
      contentPadding = contentPadding,
    )
  }
}

/**
 * Highlights a code block inside a horizontal scroller, so long lines scroll instead of wrapping.
 */
@Composable
fun BasicCodeBlock(
  block: MarkdownBlock.CodeBlock,
  textStyle: TextStyle,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding,
) {
  HorizontallyScrollableContainer(modifier = modifier) {
    Box(
      modifier = Modifier.padding(contentPadding),
      contentAlignment = Alignment.TopStart,
    ) {
      // Only fenced blocks carry a mime type; any other block is highlighted as plain text.
      val mimeType =
        (block as? MarkdownBlock.CodeBlock.FencedCodeBlock)?.mimeType ?: MimeType.Known.TEXT
      val highlighter = LocalCodeHighlighter.current
      // The highlighter returns a flow. Starting from the unstyled content means the code is
      // readable immediately and gains colours once highlighting emits.
      val annotatedCode by
        highlighter.highlight(block.content, mimeType)
          .collectAsState(initial = AnnotatedString(block.content))
      // The text cannot take focus and always shows the default pointer, so the body acts as
      // display only.
      Text(
        text = annotatedCode,
        modifier =
          Modifier.focusProperties { canFocus = false }
            .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
        style = textStyle,
      )
    }
  }
}

/** A button that copies the code block to the user's clipboard. */
@Composable
private fun CopyButton(message: ComposeMessage, chunk: ComposeChunk.Code, tag: String, textToCopy: String? = null) {
  // The chunk's own code text is copied unless textToCopy is given, as for diffs with new text.
  // The transferable also carries code-chunk data; listOfNotNull leaves that list empty when
  // forCodeChunk returns null.
  IconActionButton(
    key = AllIconsKeys.Actions.Copy,
    iconClass = AllIconsKeys.Actions.Copy.iconClass,
    modifier = Modifier.testTag(tag),
    contentDescription = "Copy",
    tooltip = { Text("Copy") },
    onClick = {
      val textToUse = textToCopy ?: chunk.code.text
      CopyPasteManager.getInstance()
        .setContents(
          TextBlockTransferable(
            textToUse,
            listOfNotNull(
              CodeChunkTransferableData.forCodeChunk(chunk.code)
            ),
            null,
          )
        )
    },
  )
}

/**
 * Lays out chip-style actions as outlined buttons that wrap onto new rows when the width runs out.
 */
@Composable
private fun BottomCodeActionToolbar(
  chipButtonActions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  bottomActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.BottomActions,
) {
  FlowRow(
    modifier = Modifier.fillMaxWidth().testTag(bottomActionsTag.root),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // action.enabled.value is read once per action and used for the enabled flag only, with no
    // fading as in the top toolbar.
    for (action in chipButtonActions) {
      val enabled = action.enabled.value
      // Only the five listed action types get a chip; any other type is skipped.
      val actionTestTag =
        when (action) {
          is ChunkAction.InsertManifest -> bottomActionsTag.insertManifestButton
          is ChunkAction.InsertResources -> bottomActionsTag.insertResourcesButton
          is ChunkAction.MergeSuggestion -> bottomActionsTag.mergeSuggestionButton
          is ChunkAction.InsertNameSuggestions -> bottomActionsTag.insertNameSuggestionsButton
          is ChunkAction.BrowseTopicAction -> bottomActionsTag.browseTopicButton
          else -> continue
        }
      // Invocation matches the icon buttons: the project data context, an empty place string and
      // ActionUtil.
      OutlinedButton(
        onClick = {
          val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
          val event = AnActionEventCompat.createFromDataContext("", null, dataContext)
          ActionUtil.invokeAction(action, event, null)
        },
        modifier = Modifier.testTag(actionTestTag),
        enabled = enabled,
        content = { Text(action.text) },
      )
    }
  }
}

/**
 * A stateless toggle. It inverts the current mode and hands the result to the owner, which stores
 * it in the saved flag.
 */
@Composable
private fun DiffViewToggleButton(
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (isFormatted: Boolean) -> Unit,
  testTag: String,
) {
  // The icon and tooltip both follow the current mode: the text icon while formatted, and the
  // patch icon while simplified.
  val diffToggleIcon =
    if (showFormattedDiff) {
      AllIconsKeys.FileTypes.Text
    } else {
      AllIconsKeys.Vcs.Patch
    }

  val diffToggleTooltip =
    if (showFormattedDiff) {
      SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.rawText")
    } else {
      SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.formattedDiff")
    }

  IconActionButton(
    key = diffToggleIcon,
    iconClass = diffToggleIcon.iconClass,
    modifier = Modifier.testTag(testTag),
    contentDescription = diffToggleTooltip,
    tooltip = { Text(diffToggleTooltip) },
    onClick = { onToggleDiffViewMode(!showFormattedDiff) },
  )
}

/**
 * Shows "+N" and "-M" line counts in the editor's diff colours. A zero count is hidden, so 3 added
 * and 0 deleted shows only "+3".
 */
@Composable
private fun DiffStatsDisplay(diffStats: ComposeChunk.CodeDiffStats) {
  val addedLinesCount = diffStats.addedLines
  val deletedLinesCount = diffStats.deletedLines

  Row(
    modifier = Modifier.padding(start = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // Colours come from the global editor scheme at composition time. A missing key falls back to
    // empty TextAttributes, whose null background converts to an unspecified colour.
    val currentColorsSchemes = EditorColorsManager.getInstance().globalScheme
    val addedLinesAttributes =
      currentColorsSchemes.getAttributes(insertedKey) ?: TextAttributes()
    val deletedLinesAttributes =
      currentColorsSchemes.getAttributes(deletedKey) ?: TextAttributes()

    // The diff highlight background colours are reused here as text colours for the counts.
    val addedLinesColor = addedLinesAttributes.backgroundColor.toComposeColorOrUnspecified()
    val removedLinesColor = deletedLinesAttributes.backgroundColor.toComposeColorOrUnspecified()

    if (addedLinesCount > 0) {
      Text(
        "+$addedLinesCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = addedLinesColor,
        fontWeight = FontWeight.Black,
      )
    }
    if (deletedLinesCount > 0) {
      Text(
        "-$deletedLinesCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = removedLinesColor,
        fontWeight = FontWeight.Black,
      )
    }
  }
}
