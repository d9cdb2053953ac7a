/*
 * Renders the body of the recent-chats popup with Compose. The root chooses between a loading view
 * and the session list based on the RecentChatsState, and it sizes the popup from the tool window
 * metrics. The list shows the current session first, then up to five other sessions, with a "See
 * all" footer that sets an expanded flag held in the root. That flag widens the popup to the full
 * tool window width, and a SideEffect moves and repacks the JBPopup after each composition. Every
 * row uses a shared hover-highlighted clickable row, and each non-current session shows how long
 * ago it was last updated.
 */
package com.android.studio.ml.bot.action

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import main.utils.UnitConversion

import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text

@Composable
fun RecentChatsPopupContent(
  recentChats: RecentChatsState,
  onSelectSession: (SessionInfo) -> Unit,
  onDeleteSession: (SessionInfo) -> Unit,
  popupProvider: () -> JBPopup?,
  toolWindowMetrics: ToolWindowMetrics,
  modifier: Modifier = Modifier,
) {
  // The popup can be null, so every call on it below uses a safe call and does nothing when it is
  // absent.
  val popup = popupProvider()
  // The expanded flag lives here rather than in the list so that both the width calculation and
  // the SideEffect can read it. Because it is remembered, it starts false again whenever this
  // composable re-enters composition.
  var expanded by remember { mutableStateOf(false) }

  val parentWidth = toolWindowMetrics.width
  // The collapsed width is 60% of the tool window's width, truncated by toInt before the
  // conversion to dp. For example, a width of 500 becomes 300.
  val desiredWidthDp: Dp =
    if (expanded) UnitConversion.toDpWithCurrentDisplayDensity(parentWidth)
    else UnitConversion.toDpWithCurrentDisplayDensity((parentWidth * 0.6).toInt())
  // Height is only capped at the tool window height and has no minimum, so a short list keeps the
  // popup short.
  val maxHeightDp: Dp = UnitConversion.toDpWithCurrentDisplayDensity(toolWindowMetrics.height)

  // Reposition and resize the popup after composition.
  SideEffect {
    // When expanded, move the popup to the tool window's location.
    if (expanded) {
      // Only the expanded state moves the popup; a collapsed popup keeps its current position.
      popup?.setLocation(toolWindowMetrics.locationOnScreen)
    }
    // Runs after every successful composition, so the popup's width and height are recomputed to
    // fit the new content, for example after expanding.
    popup?.pack(true, true)
  }

  val popupModifier =
    modifier.width(desiredWidthDp).heightIn(max = maxHeightDp)

  // Any state other than these two renders nothing.
  when (recentChats) {
    is RecentChatsState.Initializing -> {
      LoadingRecentChats(popupModifier.testTag("chat.recentChats.initializing.root"))
    }

    is RecentChatsState.Loaded -> {
      RecentChatsWithContent(
        recentChats = recentChats.recentChats,
        onSelectSession = onSelectSession,
        onDeleteSession = onDeleteSession,
        popupProvider = popupProvider,
        expanded = expanded,
        onExpandedChanged = { expanded = it },
        modifier = popupModifier.testTag("chat.recentChats.content.root"),
      )
    }

    else -> {}
  }
}

/**
 * Lays out a full-width row that highlights while hovered and runs onClick when clicked.
 */
@Composable
private fun PopupRow(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  verticalAlignment: Alignment.Vertical = Alignment.Top,
  horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
  content: @Composable RowScope.() -> Unit,
) {
  // Hover tracking and clicks share one interaction source. Because indication is null, the hover
  // background is the only visual feedback.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  val backgroundColor =
    if (isHovered) Color(UIUtil.getListSelectionBackground(true).rgb) else Color.Transparent

  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(4.dp))
        .hoverable(interactionSource)
        .background(backgroundColor)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = onClick,
        )
        .padding(horizontal = 8.dp, vertical = 4.dp),
    horizontalArrangement = horizontalArrangement,
    verticalAlignment = verticalAlignment,
    content = content,
  )
}

@Composable
private fun LoadingRecentChats(modifier: Modifier = Modifier) {
  Box(modifier = modifier.fillMaxWidth()) {
    Text(
      "Loading...",
      modifier = Modifier.align(Alignment.Center),
    )
  }
}

/**
 * The number of non-current sessions shown before the user asks for the full list.
 */
private const val INITIAL_SESSIONS_SHOWN = 5

@Composable
private fun RecentChatsWithContent(
  recentChats: RecentChats,
  onSelectSession: (SessionInfo) -> Unit,
  onDeleteSession: (SessionInfo) -> Unit,
  popupProvider: () -> JBPopup?,
  expanded: Boolean,
  onExpandedChanged: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  val popup = popupProvider()

  // The current session is not counted here. With 5 other sessions, all of them are shown and
  // there is no footer; with 6, only the first 5 are shown and the footer appears.
  val seeAll = expanded || recentChats.otherSessions.size <= INITIAL_SESSIONS_SHOWN
  val itemsToShow =
    if (seeAll) recentChats.otherSessions else recentChats.otherSessions.take(INITIAL_SESSIONS_SHOWN)

  val currentItem = recentChats.currentSession

  Box(modifier = modifier) {
    val scrollState = rememberScrollState()

    // Scrolling lets content taller than the height cap stay reachable.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(scrollState)) {
      // 1. Current Session
      RecentChatSessionItem(
        session = currentItem,
        isCurrent = true,
        onSelect = {
          onSelectSession(currentItem)
          popup?.cancel()
        },
        onDelete = { onDeleteSession(currentItem) },
        itemTag = LayoutTags.RecentChats.Content.Item.current(),
      )

      // 2. Truncated or Full List
      itemsToShow.forEachIndexed { index, session ->
        RecentChatSessionItem(
          session = session,
          isCurrent = false,
          onSelect = {
            onSelectSession(session)
            popup?.cancel()
          },
          onDelete = { onDeleteSession(session) },
          itemTag = LayoutTags.RecentChats.Content.Item.withIndex(index),
        )
      }

      // 3. See All Footer
      if (!seeAll) {
        // Clicking the footer only raises the flag in the root. Once expanded is true, seeAll
        // stays true and the footer disappears.
        SeeAllFooter(
          onSeeAllClicked = {
            onExpandedChanged(true)
            // The popup is resized and repositioned by the SideEffect in the root.
          },
          modifier = Modifier.testTag("chat.recentChats.content.showAllButton"),
        )
      }
    }
  }
}

@Composable
private fun RecentChatSessionItem(
  session: SessionInfo,
  isCurrent: Boolean,
  onSelect: () -> Unit,
  onDelete: () -> Unit,
  itemTag: LayoutTags.RecentChats.Content.Item,
  modifier: Modifier = Modifier,
) {
  PopupRow(
    onClick = onSelect,
    modifier = modifier.testTag(itemTag.root),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A session without a title is shown as "Unknown".
    val title = session.title ?: "Unknown"
    // The current session shows "Active" instead of a relative age.
    val timeText = if (isCurrent) "Active" else formatRelativeTime(session.lastUpdateTimestamp)

    // weight(1f) gives the title whatever space is left, so a long title is ellipsized while the
    // time and the delete button keep their width.
    Text(
      title,
      modifier = Modifier.weight(1f).testTag(itemTag.title),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Text(
      text = timeText,
      modifier = Modifier.padding(start = 8.dp).testTag(itemTag.subtitle),
      color = Color(UIUtil.getContextHelpForeground().rgb),
      maxLines = 1,
    )
    Spacer(Modifier.width(4.dp))
    // Unlike selection, deletion does not cancel the popup.
    IconButton(
      onClick = onDelete,
      modifier = Modifier.testTag(itemTag.deleteButton),
    ) {
      Icon(Icons.Delete, "Delete Session")
    }
  }
}

@Composable
private fun SeeAllFooter(onSeeAllClicked: () -> Unit, modifier: Modifier = Modifier) {
  Column(modifier = modifier) {
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = Color(JBColor.border().rgb),
    )
    // The minimum height keeps the footer a usable click target even though its content is a
    // single short label.
    PopupRow(
      onClick = onSeeAllClicked,
      modifier = Modifier.defaultMinSize(minHeight = 30.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Center,
    ) {
      Text("See all", color = Color(UIUtil.getContextHelpForeground().rgb))
    }
  }
}

/**
 * The timestamp is in epoch milliseconds and is compared against the current system time.
 */
private fun formatRelativeTime(timestamp: Long): String {
  // A timestamp in the future gives a negative duration, which is less than one minute and so
  // reads "Just now".
  val duration = Clock.System.now() - Instant.fromEpochMilliseconds(timestamp)
  return when {
    duration < 1.minutes -> "Just now"
    // Whole units truncate, so 119 seconds shows "1 min ago".
    duration < 1.hours -> "${duration.inWholeMinutes} min ago"
    duration < 24.hours -> "${duration.inWholeHours} hr ago"
    // For example, 30 hours ago shows "Yesterday" and 50 hours ago shows "2 days ago".
    duration < 48.hours -> "Yesterday"
    else -> "${duration.inWholeDays} days ago"
  }
}
