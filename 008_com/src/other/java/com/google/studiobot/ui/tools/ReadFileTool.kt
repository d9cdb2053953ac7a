/*
 * Draws one read-file step of the agent timeline. ReadFileTool picks a compact one-line layout or
 * a collapsible block that shows the read image under a header. Both layouts end in
 * HeaderFileInfo, which shows an optional file icon, a link that sends the start line to
 * onNavigate, and a line-range label. The block's collapsed flag is local saveable state; the step
 * data comes only from CustomToolUiState.ReadFile.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.style.rememberToolLinkStyle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.V2Bundle

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * The image layout is used only for a finished, error-free step that has an image file; every
 * other state falls back to ReadFileSingleLineToolCall.
 */
@Composable
fun ReadFileTool(uiState: CustomToolUiState.ReadFile, onNavigate: (Int) -> Unit) {
    // takeIf turns imageFile into null while the step is still running or has failed, so a set
    // uiState.imageFile is ignored until status is DONE and isError is false.
    val imageFile =
        uiState.imageFile?.takeIf { !uiState.isError && uiState.status == StepStatus.DONE }
    // Null covers three cases: no image, a step not yet DONE, or an error.
    if (imageFile == null) {
        ReadFileSingleLineToolCall(
            title = uiState.title,
            displayName = uiState.displayFileName,
            fileIcon = uiState.fileIcon,
            startLine = uiState.startLine,
            endLine = uiState.endLine,
            onNavigate = onNavigate,
        )
    } else {
        // Starts collapsed; rememberSaveable keeps the user's toggle across recompositions and
        // saved-state restores.
        var collapsed by rememberSaveable { mutableStateOf(true) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title lambda receives the current collapsed flag as it; weight with fill = false
            // lets a long title shrink in the row without claiming spare width.
            SimpleToolCallUi(
                titleContent = {
                    ToolIconAndTitle(
                        iconKey = AllIconsKeys.Actions.Preview,
                        title = uiState.title,
                        isCollapsed = it,
                        modifier = Modifier.weight(1f, fill = false),
                        enableSmartWrap = true,
                    )
                },
                isCollapsed = collapsed,
                onCollapsedChanged = { collapsed = it },
                extraDetails = {
                    DisableSelection {
                        // Same header as the compact form; the link click calls onNavigate with
                        // uiState.startLine.
                        HeaderFileInfo(
                            displayFileName = uiState.displayFileName,
                            fileIcon = uiState.fileIcon,
                            startLine = uiState.startLine,
                            endLine = uiState.endLine,
                            onNavigate = { onNavigate(uiState.startLine) },
                        )
                    }
                },
                toolContent = {
                    AsyncImage(
                        model = imageFile,
                        contentDescription = null,
                        modifier =
                            Modifier.padding(horizontal = 8.dp)
                                .heightIn(max = 240.dp)
                                .testTag(
                                    LayoutTags.Timeline.Content.History.imageAttachment(
                                        imageFile.path.hashCode()
                                    )
                                )
                                .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                },
            )
        }
    }
}

/**
 * Compact form: icon and title drawn as collapsed, with the file header inline on the same row and
 * no expandable content.
 */
@Composable
private fun ReadFileSingleLineToolCall(
    title: String,
    displayName: String,
    fileIcon: KeyedIcon?,
    startLine: Int,
    endLine: Int,
    onNavigate: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // SingleLineToolCall lays the title and the header out together as one line.
        SingleLineToolCall(Modifier) {
            ToolIconAndTitle(
                iconKey = AllIconsKeys.Actions.Preview,
                title = title,
                isCollapsed = true,
                enableSmartWrap = true,
            )
            // Keeps the file link and line label out of text selection in the timeline.
            DisableSelection {
                HeaderFileInfo(
                    displayFileName = displayName,
                    fileIcon = fileIcon,
                    startLine = startLine,
                    endLine = endLine,
                    onNavigate = { onNavigate(startLine) },
                )
            }
        }
    }
}

/**
 * Shared header: optional icon, clickable file name, then a line label only when startLine is
 * known.
 */
@Composable
private fun HeaderFileInfo(
    displayFileName: String,
    fileIcon: KeyedIcon?,
    startLine: Int,
    endLine: Int,
    onNavigate: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (fileIcon != null) {
            // Any non-null fileIcon must be a KnownIcon at run time, since the cast throws
            // ClassCastException for another KeyedIcon type.
            KnownIcon(icon = fileIcon as KnownIcon)
            // Gap is added only with an icon, so the link sits flush left when there is none.
            Spacer(Modifier.width(4.dp))
        }
        // Delegated by, so the link picks up style changes when rememberToolLinkStyle's state
        // changes.
        val linkStyle by rememberToolLinkStyle()
        Link(
            text = displayFileName,
            onClick = onNavigate,
            textStyle = JewelTheme.typography.medium,
            style = linkStyle,
        )
        // -1 marks an unknown start line; then only the icon and file name are shown.
        if (startLine != -1) {
            Spacer(Modifier.width(4.dp))
            val text =
                when {
                    // Checked first: start 5, end 5 gives the single-line message. startLine is
                    // not -1 here, so an endLine of -1 never matches this branch.
                    startLine == endLine ->
                        V2Bundle.message(
                            "sml.studiobot.v2.trajectory.readFile.line",
                            startLine,
                        )
                    // Start 5, end 12 gives the range message; start 5, end -1 falls to the else
                    // branch, the start-and-onward message.
                    endLine != -1 ->
                        V2Bundle.message(
                            "sml.studiobot.v2.trajectory.readFile.lines",
                            startLine,
                            endLine,
                        )
                    else ->
                        V2Bundle.message(
                            "sml.studiobot.v2.trajectory.readFile.line.startAndOn",
                            startLine,
                        )
                }
            // Kept to one line and ellipsized so a long localized label does not wrap the header
            // row.
            Text(
                text = text,
                color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                style = JewelTheme.typography.medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
