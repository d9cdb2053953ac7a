package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import com.android.tools.idea.studiobot.Citation
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Draws the citations header, which toggles a collapsible markdown list of the citations.
@Composable
private fun CitationsBlock(
  citationsTag: LayoutTags.Timeline.Content.History.Message.Citations,
  citations: SnapshotStateList<Citation>,
  icon: IntelliJIconKey,
  title: String,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  val focusManager = LocalFocusManager.current
  Column(
    modifier = modifier.testTag(citationsTag.root),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Starts collapsed; the state lives only while this block stays in the composition.
    var showAll by remember { mutableStateOf(false) }

    // Convert citations to markdown
    val md = remember(citations) {
      // Each citation becomes one line of markdown; an empty list gives an empty document.
      citations.joinToString("\n") { citationMarkdown(it) }
    }
    val processor = LocalMarkdownProcessor.current
    // Parsing runs again only when the markdown text or the processor changes, not on every
    // toggle.
    val blocks = remember(md, processor) {
      processor.processMarkdownDocument(md)
    }

    // Clicking on the header toggles the full markdown
    val onClickToggleExpandCollapse = remember(focusManager) {
      {
        showAll = !showAll
        focusManager.clearFocus()
      }
    }
    ActionButton(
      onClick = onClickToggleExpandCollapse,
      modifier = Modifier.testTag(citationsTag.headerButton),
    ) {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          key = icon,
          contentDescription = null,
          modifier = Modifier.testTag(citationsTag.titleIcon),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          title,
          modifier = Modifier.testTag(citationsTag.titleLabel),
          fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Turns the chevron from 0 to 180 degrees, so it points up while the list is open, and
        // animates each change of showAll.
        val rotation =
          animateFloatAsState(if (showAll) 180f else 0f)
        Icon(
          key = AllIconsKeys.General.ChevronDown,
          contentDescription = null,
          modifier = Modifier.rotate(rotation.value),
        )
      }
    }

    // Expanding uses a spring with both the damping and stiffness tokens; collapsing sets only
    // damping and keeps the default stiffness.
    AnimatedVisibility(
      visible = showAll,
      enter = fadeIn() + expandVertically(
        animationSpec = spring(
          dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
          stiffness = MotionTokens.Expressive.springFastSpatialStiffness,
        )
      ),
      exit = fadeOut() + shrinkVertically(
        animationSpec = spring(
          dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
        )
      ),
    ) {
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The gap sits inside the animated content, so it grows and shrinks with the list and is
        // gone when collapsed.
        Spacer(modifier = Modifier.height(8.dp))
        // One link handler for each project provider.
        val onUrlClick = remember(projectProvider) {
          citationLinkHandler(projectProvider)
        }
        // Gets the pre-parsed blocks and the source text from the same remembered values, so the
        // two always match.
        Markdown(
          markdownBlocks = blocks,
          markdown = md,
          modifier = Modifier
            .testTag(citationsTag.markdown)
            .background(
              color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.background,
              shape = RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.cornerRadius),
            )
            .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.innerPadding),
          selectable = false,
          onUrlClick = onUrlClick,
        )
      }
    }
  }
}
