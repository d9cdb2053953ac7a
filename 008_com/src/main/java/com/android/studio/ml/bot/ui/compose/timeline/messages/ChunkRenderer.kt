/*
 * Turns one chunk of a chat message into Compose UI by branching on the chunk's runtime type:
 * plain text with reference chips, markdown with a custom block renderer, an expandable list of
 * plan comments, action buttons, a blocked-code notice, errors with optional actions, tool calls,
 * plan steps and thinking output. Tool call chunks go to ToolCallChunkRenderer, which picks a
 * composable from the type of the chunk's tool handler and unwraps shell-command wrapper handlers
 * by calling itself on their delegate. ActionItems is shared by the Actions and Error branches and
 * lays buttons out in a wrapping row. The branches drawn directly here tag their root element with
 * chunkTag.root so tests can find it, and a chunk of an unhandled type draws nothing and is only
 * logged.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.BuildToolCall
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.execute.v1.RunShellCommandToolCallV1
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.bot.ui.compose.timeline.drawReferenceChips
import com.android.tools.adtui.compose.getDefaultRenderExtensions
import com.android.tools.idea.studiobot.ActionItem
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.permissions.ShellCommandToolMapperV1
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactEditorIconKeys
import com.google.aiplugin.agents.tools.deploy.DeployToolHandlerV1
import com.google.aiplugin.agents.tools.deploy.LiveEditToolHandlerV1
import com.google.aiplugin.agents.tools.device.AdbShellInputToolHandlerV1
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.read.ReadFileOutlineToolHandlerV1
import com.google.aiplugin.agents.tools.read.ReadFileToolHandlerV1
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import com.google.aiplugin.agents.tools.search.ListFilesToolV1Handler
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResultsToolHandler
import com.google.aiplugin.agents.tools.ui.AskUserToolHandlerV1
import com.google.aiplugin.agents.tools.visualcomparison.VisualComparisonToolHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A renderer for a chunk of a message.
 *
 * @param message the message that is being chunked up.
 * @param chunk the particular chunk of a message that is being rendered.
 * @param chunkTag the tag that will be used to locate the chunk for testing.
 * @param studioBotFlags flags that control the behavior of the Studio Bot.
 * @param projectProvider a provider for the currently active project.
 * @param onShowActions called to show actions for this chunk.
 * @param onDisposeActions called to dispose actions for this chunk.
 */
@Composable
fun ChunkRenderer(
  message: ComposeMessage,
  chunk: ComposeChunk,
  chunkTag: ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  // Branches are tried in order, and a chunk that matches none of them reaches the else branch,
  // which emits no UI.
  when (chunk) {
    is ComposeChunk.Text -> {
      // Starts as null, so reference chips cannot be drawn on the first pass; the onTextLayout
      // callback stores the layout, and that state write triggers a recomposition in which
      // drawReferenceChips can use the measured glyph positions.
      var textLayoutResult by remember {
        mutableStateOf<TextLayoutResult?>(null)
      }

      // Chips are painted over the character ranges in inlineReferenceRanges, using positions from
      // the stored layout, and always use the user-question chip color.
      Text(
        modifier = Modifier.testTag(chunkTag.root).drawReferenceChips(textLayoutResult, chunk.inlineReferenceRanges,
                                                                      StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor),
        text = chunk.text,
        onTextLayout = { textLayoutResult = it }
      )
    }

    is ComposeChunk.UnifiedMarkdown -> {
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // The styling is read outside remember so that it can be one of the remember keys, which
        // means a theme change builds a new block renderer.
        val markdownStyling = JewelTheme.markdownStyling
        // The renderer is rebuilt whenever any key changes, including the two callbacks, so a
        // caller that passes new lambda instances on every composition also gets a new renderer on
        // every composition.
        val customBlockRenderer = remember(message, chunk, chunkTag, projectProvider, markdownStyling, onShowActions, onDisposeActions) {
          CustomMarkdownBlockRenderer(
            message = message,
            chunk = chunk,
            chunkTag = chunkTag,
            projectProvider = projectProvider,
            markdownStyling = markdownStyling,
            onShowActions = onShowActions,
            onDisposeActions = onDisposeActions,
            extensions = getDefaultRenderExtensions(markdownStyling)
          )
        }

        // Link clicks are resolved against the current project through navigateToPath, unlike
        // Error chunks, whose links open in the external browser.
        Markdown(
          markdownBlocks = chunk.markdownBlocks,
          rawMarkdown = chunk.rawMarkdown,
          modifier = Modifier.testTag(chunkTag.root),
          selectable = false,
          onUrlAction = { url -> navigateToPath(projectProvider.project, url) },
          blockRenderer = customBlockRenderer
        )
      }
    }

    is ComposeChunk.PlanComments -> {
      val commentCount = chunk.comments.comments.size
      // With no comments this composable returns at once and draws nothing, so the expanded state
      // below is never created for an empty chunk.
      if (commentCount == 0) return
      // Starts collapsed, and the value survives recompositions but not removal of this chunk from
      // the composition.
      var expanded by remember { mutableStateOf(false) }
      Column(
        modifier = Modifier.testTag(chunkTag.root).fillMaxWidth().padding(0.dp, 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          org.jetbrains.jewel.ui.component.Icon(
            key = MarkdownArtifactEditorIconKeys.comment.iconKey,
            contentDescription = null,
          )
          Spacer(modifier = Modifier.width(8.dp))
          // The comment count is passed to the bundle message as its argument, so the header reads
          // out how many comments were sent.
          org.jetbrains.jewel.ui.component.Text(
            text = SmlBundle.message("sml.studiobot.planning.comments.sent", commentCount),
            modifier = Modifier.weight(1f),
          )
          // The icon reflects the current state, showing collapse while expanded and expand while
          // collapsed; a click flips the expanded flag.
          IconActionButton(
            key = if (expanded) {
              AllIconsKeys.Actions.Collapseall
            } else {
              AllIconsKeys.Actions.Expandall
            },
            contentDescription = null,
            onClick = { expanded = !expanded },
          )
        }
        // The comment bodies are composed only after the user expands the header.
        if (expanded && commentCount > 0) {
          Column(
            modifier = Modifier.padding(24.dp, 8.dp, 0.dp, 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // Each comment is followed by a 4dp spacer, including the last one, so the expanded
            // list ends with trailing space.
            for (comment in chunk.comments.comments) {
              org.jetbrains.jewel.ui.component.Text(
                text = comment.comment,
                color = JewelTheme.globalColors.text.info,
              )
              Spacer(modifier = Modifier.height(4.dp))
            }
          }
        }
      }
    }

    is ComposeChunk.Actions -> {
      Box(
        modifier = Modifier.testTag(chunkTag.root).fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        ActionItems(actions = chunk.actions, chunkTag = chunkTag)
      }
    }

    is ComposeChunk.BlockedCode -> {
      // Only a fixed localized notice is shown on a light gray rounded background; no content from
      // the chunk itself is displayed.
      Box(
        modifier = Modifier.testTag(chunkTag.root).fillMaxWidth().background(Color.LightGray, RoundedCornerShape(8.dp)).padding(8.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        org.jetbrains.jewel.ui.component.Text(text = SmlBundle.message("sml.studiobot.timeline.blocked.code"), color = JewelTheme.globalColors.text.info)
      }
    }

    is ComposeChunk.Error -> {
      // The error text is markdown shown in a rounded box, and its links are handed to the
      // platform browser rather than resolved inside the project.
      RoundedCornerBox {
        Markdown(
          modifier = Modifier.testTag(chunkTag.root),
          markdownBlocks = chunk.markdownBlocks,
          rawMarkdown = chunk.rawMarkdown,
          selectable = false,
          onUrlAction = { BrowserUtil.browse(it) }
        )
      }
      // The row is emitted even when there are no actions; in that case it stays empty.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
      ) {
        if (chunk.actions.isNotEmpty()) {
          ActionItems(actions = chunk.actions, chunkTag = chunkTag)
        }
      }
    }

    is ComposeChunk.ToolCall<*> -> {
      // The handler is passed separately from the chunk so that wrapper handlers can recurse with
      // their delegate while keeping the same chunk and tag.
      ToolCallChunkRenderer(chunk.toolHandler, chunk, chunkTag)
    }

    is PlanStepChunk -> PlanStep(
      message = message,
      planStepChunk = chunk,
      chunkTag = chunkTag,
      studioBotFlags = studioBotFlags,
      projectProvider = projectProvider,
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions
    )

    is ComposeChunk.Thinking -> {
      Thought(thinkingChunk = chunk, chunkTag = chunkTag)
    }

    else -> {
      // Only a debug log entry with the chunk's class name and message id is written; the chunk
      // takes up no space in the timeline.
      Logger.getInstance("ChunkRenderer").debug("Ignoring chunk of type ${chunk::class.simpleName} (message: ${chunk.messageId})")
    }
  }
}

/**
 * Chooses the composable for a tool call from the runtime type of toolHandler. Checks run top to
 * bottom, so a specific handler type wins even if it also implements ToolHandlerWithApproval,
 * which is tested near the end. The two shell-command wrapper types are drawn by calling this
 * function again on their delegate, so the wrapped handler decides the look. Any handler without
 * approval that matches no earlier branch falls back to DefaultToolCall.
 */
@Composable
private fun ToolCallChunkRenderer(
  toolHandler: ToolHandler,
  chunk: ComposeChunk.ToolCall<*>,
  chunkTag: ChunkWithIndex,
) {
  when (toolHandler) {
    is SingleFileEditHandler -> SingleFileEditToolCall(toolHandler, chunk.toolCallId, chunk.metadata, chunkTag)
    is ReadFileToolHandlerV1 -> ReadFileTool(toolHandler)
    is ReadFileOutlineToolHandlerV1 -> ReadFileOutlineToolCallV1(chunk, toolHandler)
    is ReadUrlHandler -> {
      // This reads the global StudioBotFlags instance, because no flags object is passed into this
      // function; with the permission model on, URL reads get the generic approval UI instead of
      // the URL-specific one.
      if (StudioBotFlags.instance.isPermissionModelEnabled) {
        DefaultToolCallWithApproval(chunk, toolHandler)
      }
      else {
        ReadUrlToolCall(toolHandler, chunkTag)
      }
    }
    is BuildStateProvider -> BuildToolCall(chunkTag, toolHandler)
    is RunShellStateProviderV1 -> RunShellCommandToolCallV1(chunkTag, toolHandler)
    is DependencyUpdater -> DependencyUpdateToolCall(toolHandler)
    is VisualComparisonToolHandler -> VisualComparisonToolCall(toolHandler)
    is RenderToolHandler -> RenderToolCall(toolHandler)
    is AskUserToolHandlerV1 -> AskUserToolCall(toolHandler)
    is ScreenshotToolHandler -> ScreenshotToolCall(chunk, toolHandler)
    is DeployToolHandlerV1 -> DefaultToolCallWithApproval(chunk, toolHandler)
    is LiveEditToolHandlerV1 -> DefaultToolCallWithApproval(chunk, toolHandler)
    is AdbShellInputToolHandlerV1 -> DefaultToolCallWithApproval(chunk, toolHandler)
    is ListFilesToolV1Handler -> ListFilesToolCall(chunk, toolHandler)
    is SearchCodebaseToolHandler -> SearchCodebaseToolCall(chunk, toolHandler)
    is SearchResultsToolHandler -> FindFilesToolCall(chunk, toolHandler)
    // Shell command wrappers are rendered like the handler they wrap.
    is ShellCommandToolMapperV1.CommandResultTranslatingHandlerWithApproval -> ToolCallChunkRenderer(toolHandler.delegate, chunk, chunkTag)
    is ShellCommandToolMapperV1.CommandResultTranslatingHandler -> ToolCallChunkRenderer(toolHandler.delegate, chunk, chunkTag)
    is ToolHandlerWithApproval -> DefaultToolCallWithApproval(chunk, toolHandler)
    else -> {
      DefaultToolCall(chunk)
    }
  }
}

/**
 * Lays out action buttons in a FlowRow that wraps onto new lines with 10dp gaps. Each button gets
 * a test tag built from its position in the list.
 */
@Composable
private fun ActionItems(
  actions: List<ActionItem>,
  chunkTag: ChunkWithIndex,
  modifier: Modifier = Modifier,
) {
  // The focus manager has to be read here during composition, because CompositionLocals cannot be
  // read inside the click callback.
  val focusManager = LocalFocusManager.current
  FlowRow(
    modifier.testTag(chunkTag.actions.root),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Only ActionItem.Button produces UI in this loop, and the index always counts every item in
    // the list, so test tags follow list positions.
    actions.forEachIndexed { index, action ->
      when (action) {
        is ActionItem.Button -> {
          // The action runs first and focus is cleared afterwards, so the button does not keep
          // keyboard focus after a click.
          OutlinedButton(
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default).testTag(tag = chunkTag.actions.actionWithIndex(index)),
            onClick = {
              action.onActionItemClicked.invoke()
              focusManager.clearFocus()
            },
            enabled = action.enabled
          ) {
            // The label is collected as state, so when a new label value is emitted the button
            // text recomposes without rebuilding the row.
            val label by action.label.collectAsState()
            // Keeps the button label out of any text selection in an enclosing selectable area.
            DisableSelection {
              Text(label)
            }
          }
        }
      }
    }
  }
}
