/*
 * Draws the timeline entry for a file-read tool call from the handler's collected state. A read
 * that returned a blob becomes a collapsible panel whose body decodes the blob into an image
 * preview. Any other state becomes a single row whose verb switches to the failure text for errors
 * or for restored calls whose status is not OK. Both layouts share HeaderFileInfo for the file
 * link and line range, and both end with the permission approval panel.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.style.rememberToolLinkStyle
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.read.ReadFileHandlerState
import com.google.aiplugin.agents.tools.read.ReadFileToolHandlerV1
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
fun ReadFileTool(toolHandler: ReadFileToolHandlerV1, modifier: Modifier = Modifier) {
    val absolutePath = toolHandler.args.absolutePath
    val stateFlow = toolHandler.state.collectAsState()
    val state1 = stateFlow.value
    // Chooses the layout: only a Read state carrying a blob gets the expandable image panel, and
    // every other state, including Read without a blob, uses the single row.
    val hasImageBlobAndIsRead =
        state1 is ReadFileHandlerState.Read && state1.blob != null

    // remember has no key, so this starting value is fixed at first composition. An entry first
    // composed before the read finished starts collapsed, because the flag was false then.
    var isCollapsed by remember { mutableStateOf(!hasImageBlobAndIsRead) }

    if (!hasImageBlobAndIsRead) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleLineToolCall(modifier = modifier) {
                // A Restored state counts as a failure only when its status is not OK, so a
                // restored successful call keeps the normal verb.
                val hasError =
                    state1 is ReadFileHandlerState.Error ||
                            (state1 is ReadFileHandlerState.Restored && state1.status != Response.ToolExecutionStatus.OK)
                val verbText = if (hasError) {
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb.failed")
                } else {
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb")
                }
                ToolIconAndTitle(AllIconsKeys.Actions.Preview, verbText, hasLink = true, bold = true)

                DisableSelection {
                    // Only states that implement MaybeWithFileInfo supply file info; for the rest
                    // this is null and the header falls back to the bare file name.
                    val fileInfo = (stateFlow.value as? ReadFileHandlerState.MaybeWithFileInfo)?.fileInfo
                    HeaderFileInfo(absolutePath, toolHandler, fileInfo)
                }
            }
            PermissionApprovalPanel(toolHandler)
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SimpleToolCallUi(
                { _ ->
                    ToolIconAndTitle(
                        AllIconsKeys.Actions.Preview,
                        SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb"),
                        hasLink = true,
                        bold = true,
                    )
                },
                isCollapsed,
                { isCollapsed = it },
                modifier,
                {
                    DisableSelection {
                        val fileInfo = (stateFlow.value as? ReadFileHandlerState.MaybeWithFileInfo)?.fileInfo
                        HeaderFileInfo(absolutePath, toolHandler, fileInfo)
                    }
                },
            ) {
                // Repeats the Read check because the smart cast from the flag above does not reach
                // into this lambda; without a blob the body stays empty.
                if (state1 is ReadFileHandlerState.Read) {
                    state1.blob?.let { blob ->
                        val painter = try {
                            LoadablePainter.Loaded(
                                BitmapPainter(blob.data.decodeToImageBitmap()),
                                blob.data,
                            )
                        } catch (exception: Throwable) {
                            null
                        }

                        val localImage = painter?.let {
                            // The loaded painter is wrapped in a fresh MutableStateFlow so that it
                            // fits Attachment.Image and ImagePreview can show it.
                            Attachment.Image(Paths.get(absolutePath), MutableStateFlow(it))
                        }
                        if (localImage != null) {
                            ImagePreview(
                                image = localImage,
                                modifier = Modifier.padding(horizontal = 8.dp),
                            )
                        }
                    }
                }
            }
            PermissionApprovalPanel(toolHandler)
        }
    }
}

@Composable
private fun HeaderFileInfo(
    absolutePath: String,
    toolCall: ReadFileToolHandlerV1,
    fileInfo: ToolFileInfo?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 4.dp spacer is only added with the icon, so a header without an icon starts directly
        // at the link.
        fileInfo?.icon?.let {
            KnownIcon(it)
            Spacer(Modifier.width(4.dp))
        }
        val toolLinkStyle by rememberToolLinkStyle()
        // Without file info the link shows only the last path segment, for example "/src/Main.kt"
        // becomes "Main.kt".
        val displayName = fileInfo?.displayName ?: File(absolutePath).name
        Link(displayName,
            toolCall.onFileClick,
            textStyle = JewelTheme.typography.medium,
            style = toolLinkStyle)

        // A startLine of -1 means no range was requested, so no line text is shown.
        toolCall.args.startLine.takeIf { it != -1 }?.let { startLine ->
            val endLine = toolCall.args.endLine
            val lines = when {
                startLine != endLine && endLine != -1 -> " lines $startLine-$endLine"
                startLine != endLine -> " line $startLine and on"
                else -> " line $startLine"
            }
            Text(
                text = lines,
                color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                style = JewelTheme.typography.medium,
            )
        }
        // The permission status label is placed last in the row, after the link and any line
        // range.
        PermissionStatusLabel(toolCall)
    }
}
