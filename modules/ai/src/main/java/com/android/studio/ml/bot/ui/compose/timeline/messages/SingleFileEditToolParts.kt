/*
 * Builds the pieces of a single-file edit tool call. An outlined box holds a header row (icon,
 * status, header, trailing controls and a show/hide toggle) above a foldable body. A foldable list
 * shows the problems the edit adds, worded by whether the edit has been decided. Small text parts
 * serve the file's tooltip and link. The box keeps its own collapsed flag, seeded from the caller,
 * so the user can open or close it without the caller tracking it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.aiplugin.agents.tools.UserApprovalProvider
import java.io.File
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// The parts that 009 SingleFileEditToolCall calls.

/**
 * A tool call in an outlined box: [icon], the [status] words and the [header] in a row with [headerEnd] and a
 * button that shows or hides [toolCallBody] (hidden while [isBodyCollapsed] until the user opens it).
 */
@Composable
internal fun OutlinedToolCall(
  icon: KeyedIcon,
  status: String,
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  isBodyCollapsed: Boolean,
  header: @Composable () -> Unit,
  headerEnd: @Composable () -> Unit,
  toolCallBody: @Composable () -> Unit,
  modifier: Modifier = Modifier,
) {
  ToolCallContainer(modifier = modifier.testTag(toolCallTag.root), contentPadding = PaddingValues(0.dp)) {
    Column(Modifier.fillMaxWidth()) {
      // The flag is keyed on isBodyCollapsed, so the user's toggle holds until the caller passes a
      // different value, which then resets the flag to that value.
      var collapsed by remember(isBodyCollapsed) { mutableStateOf(isBodyCollapsed) }
      Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        KnownIcon(icon, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(status, style = Typography.medium())
        Spacer(Modifier.width(4.dp))
        // weight(1f) gives the header the leftover width, which pushes headerEnd and the toggle to
        // the right edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { header() }
        headerEnd()
        // The icon offers expanding while collapsed and collapsing while open. The click flips
        // only the local flag.
        IconActionButton(
          key = if (collapsed) AllIconsKeys.Actions.Expandall else AllIconsKeys.Actions.Collapseall,
          contentDescription = if (collapsed) "Show diff" else "Hide diff",
          onClick = { collapsed = !collapsed },
        )
      }
      CollapsibleContent(isCollapsed = collapsed) {
        Column {
          // The divider sits inside the collapsible part, so it shows only together with the body.
          Divider(
            Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
          )
          toolCallBody()
        }
      }
    }
  }
}

/** The problems the edit brings into the file, under a line that opens and closes the list. */
@Composable
internal fun ExpandableWarningsList(newErrors: List<String>?, approvalStatus: UserApprovalProvider.ApprovalStatus) {
  // A null list counts as empty, so the line then reads "0 new problems".
  val errors = newErrors.orEmpty()
  // The list starts closed. The remember has no key, so a change of approval status keeps it open
  // or closed as it was.
  var expanded by remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconActionButton(
        key = if (expanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription = null,
        onClick = { expanded = !expanded },
      )
      // Any Decision status, approval or rejection, gives the past tense; every other status gives
      // the conditional.
      val verb = if (approvalStatus is UserApprovalProvider.ApprovalStatus.Decision) "brought" else "would bring"
      // With 1 error the text reads "1 new problem"; with 0 or 3 errors it reads "problems".
      Text("The edit $verb ${errors.size} new problem${if (errors.size == 1) "" else "s"} into the file", color = JewelTheme.globalColors.text.warning)
    }
    if (expanded) {
      // Each problem gets its own line, indented 24 dp, in the editor's text style.
      errors.forEach { Text(it, modifier = Modifier.padding(start = 24.dp), style = JewelTheme.editorTextStyle) }
    }
  }
}

@Composable
internal fun fileTooltip(file: File) {
  // Shows the path exactly as the File holds it, relative or absolute.
  Text(file.path)
}

@Composable
internal fun fileLinkContent(
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  fileTag: AnnotatedString,
) {
  // maxLines = 1 keeps a long file tag on a single line. The test tag is the tool call's root tag
  // followed by ".file".
  Text(fileTag, modifier = Modifier.testTag("${toolCallTag.root}.file"), maxLines = 1)
}
