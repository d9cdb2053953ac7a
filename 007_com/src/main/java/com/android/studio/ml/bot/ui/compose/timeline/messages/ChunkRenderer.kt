package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.BuildToolCall
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.bot.ui.compose.timeline.drawReferenceChips
import com.android.studio.ml.util.ellipsize
import com.android.studio.ml.util.urlToFile
import com.android.tools.idea.studiobot.ActionItem
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.read.ReadFileToolHandler
import com.google.aiplugin.agents.tools.render.RenderToolHandler
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import com.google.aiplugin.agents.tools.search.ListFilesToolHandler
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResultsToolHandler
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.studiobot.agentsdk.tools.step
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.StandardFileSystems
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.OutlinedButton

/**
 * Renders a single [ComposeChunk].
 *
 * Each chunk type is rendered differently based on its content and type.
 *
 * @param message the message where the chunk is part of.
 * @param chunk The chunk to render
 * @param chunkTag the reference to the test tag used for this chunk.
 * @param projectProvider A reference to the current project.
 * @param onShowActions callback for showing chunk actions.
 * @param onDisposeActions callback for disposing chunk actions.
 */
@Composable
fun ChunkRenderer(
  message: ComposeMessage,
  chunk: ComposeChunk,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  when (chunk) {
    is ComposeChunk.Text -> {
      // Null until the first layout pass, so chips are not drawn on the first frame. Writing it in
      // onTextLayout triggers a redraw with the measured layout.
      var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
      val chipColor = StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor
      Text(
          text = chunk.text,
          modifier =
              Modifier.testTag(chunkTag.root)
                  .drawReferenceChips(layoutResult, chunk.inlineReferenceRanges, chipColor),
          onTextLayout = { layoutResult = it },
      )
    }
    is ComposeChunk.UnifiedMarkdown -> {
      Column(
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start,
      ) {
        val markdownStyling = JewelTheme.markdownStyling

        // Keyed on every constructor input, so the renderer is rebuilt only when one of them
        // changes. The styling is read just above because the remember block is not composable and
        // cannot read the theme itself.
        val renderer =
            remember(
                message,
                chunk,
                chunkTag,
                projectProvider,
                markdownStyling,
                onShowActions,
                onDisposeActions,
            ) {
              CustomMarkdownBlockRenderer(
                  message,
                  chunk,
                  chunkTag,
                  projectProvider,
                  markdownStyling,
                  onShowActions,
                  onDisposeActions,
              )
            }

        Markdown(
            chunk.markdownBlocks,
            chunk.rawMarkdown,
            Modifier.testTag(chunkTag.root),
            selectable = false,
            onUrlClick = { url ->
              // Local (non-HTML) files open in the editor; anything else goes to the browser.
              if (url.startsWith("file:") && !url.endsWith(".html")) {
                val urlFile = urlToFile(url)
                if (urlFile.exists()) {
                  // The local file system is tried first. If it has no entry for the path, the jar
                  // file system is asked, with a refresh so that a path not yet known to it can
                  // still resolve.
                  val virtualFile =
                      StandardFileSystems.local().findFileByPath(urlFile.path)
                          ?: JarFileSystem.getInstance().refreshAndFindFileByPath(urlFile.path)
                  if (virtualFile != null) {
                    OpenFileDescriptor(projectProvider.project, virtualFile).navigate(true)
                    // This returns from the click lambda only. An existing file that resolves
                    // opens in the editor; a missing or unresolved file falls through to the
                    // browser.
                    return@Markdown
                  }
                }
              }
              BrowserUtil.browse(url)
            },
            blockRenderer = renderer,
        )
      }
    }
    is ComposeChunk.Actions -> {
      Box(
          modifier = Modifier.testTag(chunkTag.root).fillMaxWidth().padding(vertical = 8.dp),
          contentAlignment = Alignment.TopStart,
      ) {
        ActionItems(chunk.actions, chunkTag)
      }
    }
    is ComposeChunk.BlockedCode -> {
      Box(
          modifier =
              Modifier.testTag(chunkTag.root)
                  .fillMaxWidth()
                  .background(Color.LightGray, RoundedCornerShape(8.dp))
                  .padding(8.dp),
          contentAlignment = Alignment.TopStart,
      ) {
        // Blocked code is never shown; a fixed bundle message takes its place.
        Text(
            text = SmlBundle.message("sml.studiobot.timeline.blocked.code"),
            color = JewelTheme.globalColors.text.info,
        )
      }
    }
    is ComposeChunk.Error -> {
      RoundedCornerBox {
        // Links in errors always open in the browser, with no local-file handling.
        Markdown(
            chunk.markdownBlocks,
            chunk.rawMarkdown,
            Modifier.testTag(chunkTag.root),
            selectable = false,
            onUrlClick = { url -> BrowserUtil.browse(url) },
        )
      }
      Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
      ) {
        // The row is emitted even when there are no actions; it is just left empty.
        if (chunk.actions.isNotEmpty()) {
          ActionItems(chunk.actions, chunkTag)
        }
      }
    }
    is ComposeChunk.ToolCall<*> -> {
      val handler = chunk.toolHandler
      // Order matters: a handler that matches more than one type takes the first branch. The URL
      // branch needs both the tool and the handler to match.
      if (handler is SingleFileEditHandler) {
        SingleFileEditToolCall(handler, chunk.toolCallId, chunk.metadata, chunkTag, StudioBotFlags.getInstance())
      } else if (chunk.tool is ReadUrlTool && handler is ReadUrlHandler) {
        ReadUrlToolCall(handler, chunkTag)
      } else if (handler is com.google.studiobot.agentsdk.tools.ToolHandler && ToolPayloadRenderer.rendererFor(handler.step.payload) != null) {
        ToolPayloadRenderer.RenderStep(projectProvider.project, handler.step)
      } else if (handler is BuildStateProvider) {
        BuildToolCall(handler)
      } else if (handler is DependencyUpdater) {
        DependencyUpdateToolCall(handler)
      } else if (handler is ReadFileToolHandler) {
        ReadFileTool(handler)
      } else if (handler is RenderToolHandler) {
        RenderToolCall(handler)
      } else if (handler is ScreenshotToolHandler) {
        ScreenshotToolCall(chunk, handler)
      } else if (handler is SearchCodebaseToolHandler) {
        SearchCodebaseToolCall(chunk, handler)
      } else if (handler is SearchResultsToolHandler) {
        FindFilesToolCall(chunk, handler)
      } else if (handler is ListFilesToolHandler) {
        ListFilesToolCall(chunk, handler)
      } else if (handler is com.google.aiplugin.agents.tools.execute.RunShellStateProvider) {
        com.android.studio.ml.bot.agents.tools.execute.RunShellCommandToolCall(chunkTag, handler)
      } else if (handler is ToolHandlerWithApproval) {
        DefaultToolCallWithApproval(chunk, handler)
      } else {
        DefaultToolCall(chunk)
      }
    }
    is ComposeChunk.ToolCallResponse -> {
      // Long responses are cut to 100 characters so a large tool output cannot flood the timeline.
      ToolCallContainer { Text("Response: ${chunk.response.ellipsize(100)}") }
    }
    is ComposeChunk.AgentChangesSummary -> {
      AgentChangesSummary(chunk.controller)
    }
    is PlanStepChunk -> {
      PlanStep(message, chunk, chunkTag, StudioBotFlags.getInstance(), projectProvider, onShowActions, onDisposeActions)
    }
    else -> {
      // Unhandled chunk types render nothing and leave only a debug log entry.
      val log = Logger.getInstance("ChunkRenderer")
      val klassName = chunk::class.simpleName
      log.debug("Ignoring chunk of type $klassName (message: ${chunk.messageId})")
    }
  }
}

@Composable
private fun ActionItems(
    actions: List<ActionItem>,
    chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
    modifier: Modifier = Modifier,
) {
  FlowRow(
      modifier = modifier.testTag(chunkTag.actions.root),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The index counts every item, including non-button ones, so test tags follow positions in the
    // full list and can skip numbers.
    actions.forEachIndexed { index, actionItem ->
      if (actionItem is ActionItem.Button) {
        OutlinedButton(
            onClick = { actionItem.action() },
            modifier =
                Modifier.pointerHoverIcon(PointerIcon.Default)
                    .testTag(chunkTag.actions.actionWithIndex(index)),
            content = { Text(actionItem.text) },
        )
      }
    }
  }
}
