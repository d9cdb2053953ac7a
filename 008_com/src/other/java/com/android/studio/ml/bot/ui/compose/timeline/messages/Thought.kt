/*
 * Renders a thinking block in the chat timeline with a title that changes with the thought's
 * state. Thought turns a ComposeChunk.Thinking into a list of ThoughtSectionData and hands it,
 * with a title provider, a link handler and optional test tags, to ThoughtUi. ThoughtTitle draws
 * the thinking icon and an animated title. titleFor picks the title text from bundle messages, and
 * formatDuration shortens the elapsed time of a completed thought.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.agent.ToolTitle
import com.intellij.ide.BrowserUtil

import icons.SmlIconsCompose

import org.jetbrains.annotations.VisibleForTesting

/**
 * A composable that renders an entire "Thought" block (thinking).
 *
 * This function adapts the view-model (`ComposeChunk.Thinking`) to the presentation model
 * (`ThoughtSectionData`) and then delegates to the stateless `ThoughtUi` composable.
 *
 * @param chunk The `ComposeChunk.Thinking` data.
 * @param modifier The modifier to be applied to the thought's container.
 * @param chunkTag The `ChunkWithIndex` for test tagging, can be `null`.
 */
@Composable
fun Thought(chunk: ComposeChunk.Thinking, chunkTag: ChunkWithIndex?, modifier: Modifier = Modifier) {
  val isActive = chunk is ComposeChunk.ActiveThought
  // Reading each section's text.value inside derivedStateOf rebuilds the list when that text
  // changes, and the remember key rebuilds it when the sections list is replaced.
  val sectionsState = remember(chunk.sections) {
    derivedStateOf {
      chunk.sections.map {
        ThoughtSectionData(header = it.header, content = it.text.value)
      }
    }
  }

  // This is null when chunkTag is null, and ThoughtTitle then sets no title test tag.
  val tags = remember(chunkTag) {
    chunkTag?.let { ThoughtTags.build(it.thought.base) }
  }

  // Keying on chunk swaps the title lambda when a different chunk arrives, such as an active
  // thought replaced by a completed one.
  val titleProvider = remember(chunk) {
    { isCollapsed: Boolean -> titleFor(chunk, isCollapsed) }
  }
  val onLinkClick = remember {
    { url: String -> BrowserUtil.browse(url) }
  }

  ThoughtUi(
    isActive = isActive,
    titleProvider = titleProvider,
    sections = sectionsState.value,
    titleContentProvider = { isCollapsed: Boolean, title: String ->
      ThoughtTitle(title, isCollapsed, tags = tags)
    },
    onLinkClick = onLinkClick,
    modifier = modifier.then(if (chunkTag != null) Modifier.testTag(chunkTag.root) else Modifier),
    tags = tags
  )
}

@Composable
fun ThoughtTitle(title: String, collapsed: Boolean, modifier: Modifier = Modifier, tags: ThoughtTags? = null) {
  ToolIconAndTitle(
    icon = { ToolIcon(SmlIconsCompose.Thinking, collapsed) },
    modifier = modifier,
    title = {
      val density = LocalDensity.current
      val slideY = with(density) { 8.dp.roundToPx() }

      AnimatedContent(title, transitionSpec = toolCallContentTransitionSpec(slideY), label = "ThoughtTitle") { animTitle ->
        ToolTitle(animTitle, collapsed, isBold = true, true, Modifier.then(tags?.title?.let { Modifier.testTag(it) } ?: Modifier))
      }
    })
}

/**
 * Formats a duration in milliseconds into a short string (e.g., "500ms", "2s", "1m").
 */
@VisibleForTesting
internal fun formatDuration(durationMs: Long): String {
  return when {
    // Integer division truncates, so 90_000 gives "1m", 1_500 gives "1s" and 999 gives "999ms";
    // negative values fall to the ms branch.
    durationMs >= 60_000 -> "${durationMs / 60_000}m"
    durationMs >= 1_000 -> "${durationMs / 1000}s"
    else -> "${durationMs}ms"
  }
}

/**
 * Gets the appropriate title string based on the chunk's state.
 */
fun titleFor(currentChunk: ComposeChunk.Thinking, collapsed: Boolean): String {
  return when (currentChunk) {
    is ComposeChunk.ActiveThought -> {
      if (collapsed) {
        // A collapsed active thought names its latest section header, and with no sections it uses
        // the generic running text.
        currentChunk.sections.lastOrNull()?.header?.let { header ->
          SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.template", header)
        } ?: SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic")
      }
      else {
        SmlBundle.message("sml.studiobot.timeline.queryState.isRunning.thinking.generic")
      }
    }

    is ComposeChunk.CompletedThought -> {
      // A zero or negative duration uses the title without a time.
      if (currentChunk.durationMs > 0) {
        SmlBundle.message(
          "sml.studiobot.timeline.thought.title.completed.withTime",
          formatDuration(currentChunk.durationMs)
        )
      }
      else {
        SmlBundle.message("sml.studiobot.timeline.thought.title.completed.withoutTime")
      }
    }
  }
}
