package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.tools.idea.studiobot.FileUsage
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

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
  val focusManager = LocalFocusManager.current
  Column(
    modifier =
      modifier.testTag(fileUsageTag.root),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Starts collapsed. The expanded state survives recomposition but resets if this block leaves
    // the composition.
    var showAll by remember { mutableStateOf(false) }
    // Each path becomes its own line. The string is rebuilt only when the includedFiles list
    // changes, not on every recomposition.
    val markdown =
      remember(fileUsage.includedFiles) {
        fileUsage.includedFiles.joinToString("\n") { filePath ->
          markdownLine(filePath)
        }
      }
    val markdownProcessor = LocalMarkdownProcessor.current
    // Parsing is keyed on the joined text, so the markdown is parsed again only when the file list
    // actually changes.
    val markdownBlocks =
      remember(markdown) { markdownProcessor.processMarkdownDocument(markdown) }
    // Focus is cleared after each toggle, so the header does not keep keyboard focus once the list
    // has opened or closed.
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
        // Turns the chevron from 0 to 180 degrees, so it points up while the list is expanded.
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
    // Enter and exit use the same damping, but exit uses medium stiffness instead of the fast
    // spatial stiffness, so collapsing can run at a different speed than expanding.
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
        // This gap sits inside the animated section, so it appears only while the list is shown.
        Spacer(modifier = Modifier.height(8.dp))
        // The blocks and the raw text must describe the same document, because the blocks are
        // parsed from this exact string.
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
              { url: String -> onMarkdownLinkClick(projectProvider, url) }
            },
        )
      }
    }
  }
}
