/*
 * Renders the agent's file changes as a scrollable drawer: a header row with a collapse toggle and
 * bulk buttons, then an animated list with one row per change. AgentChangesDrawer holds only the
 * collapsed flag and reads everything else from AgentChangesDrawerState. Every button forwards to
 * a method on that state rather than changing any UI state itself. HeaderRow receives plain
 * lambdas and never sees the state object, while AgentChangesList turns each change's status and
 * rollbackAvailable flag into the set of buttons FileChangeRow shows.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Drawer listing the agent's file changes, with a collapsible header and bulk accept/reject/review actions.
 */
@Composable
fun AgentChangesDrawer(
  state: AgentChangesDrawerState,
  modifier: Modifier = Modifier,
) {
  // Collapse state lives only in this composition. It survives recomposition but is not kept in
  // AgentChangesDrawerState, and the drawer starts expanded.
  var collapsed by remember { mutableStateOf(false) }

  // The container carries the background, test tag and default pointer icon, so the whole drawer
  // scrolls as one block when the list outgrows its height.
  VerticallyScrollableContainer(
    modifier = modifier.background(StudioBotComposeUi.Timeline.QueryBox.background).testTag("chat.timeline.content.queryBox.ContextDrawer.root")
      .pointerHoverIcon(PointerIcon.Default)
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The header is always composed, even when there are no changes, so the bulk buttons stay
      // reachable while the list is hidden.
      HeaderRow(
        collapsed = collapsed,
        onCollapseClick = { collapsed = !collapsed },
        onReviewAll = { state.reviewAllChanges() },
        onAcceptAll = { state.acceptAllChanges() },
        onRejectAll = { state.rollbackAllChanges() }
      )

      // The list shows only when the drawer is expanded and state.changes is non-empty. Emptying
      // the list plays the same exit animation as collapsing. Fades use the effects spring and
      // size changes use the spatial spring, both anchored at the bottom edge.
      AnimatedVisibility(
        visible = !collapsed && state.changes.isNotEmpty(),
        enter = fadeIn(animationSpec = spring(MotionTokens.Standard.springFastEffectsDamping, MotionTokens.Standard.springFastEffectsStiffness)) + expandVertically(
          animationSpec = spring(
            MotionTokens.Standard.springFastSpatialDamping,
            MotionTokens.Standard.springFastSpatialStiffness
          ), expandFrom = Alignment.Bottom
        ),
        exit = fadeOut(animationSpec = spring(MotionTokens.Standard.springFastEffectsDamping, MotionTokens.Standard.springFastEffectsStiffness)) + shrinkVertically(
          animationSpec = spring(
            MotionTokens.Standard.springFastSpatialDamping,
            MotionTokens.Standard.springFastSpatialStiffness
          ), shrinkTowards = Alignment.Bottom
        )
      ) {
        AgentChangesList(state)
      }
    }
  }
}

@Composable
private fun HeaderRow(
  collapsed: Boolean,
  onCollapseClick: () -> Unit,
  onReviewAll: () -> Unit,
  onAcceptAll: () -> Unit,
  onRejectAll: () -> Unit
) {
  // The transition follows the collapsed flag. The chevron rests at 0 degrees when collapsed and
  // 180 when expanded, so flipping the flag springs the angle across 180 degrees.
  val transition = updateTransition(collapsed)
  val angle by transition.animateFloat(
    transitionSpec = { spring() },
    label = "FloatAnimation"
  ) {
    if (it) 0f else 180f
  }
  Row(
    verticalAlignment = Alignment.CenterVertically
  ) {
    Spacer(Modifier.width(5.dp))
    // The label and chevron are inside one IconButton, so clicking either one toggles collapse.
    IconButton(
      onCollapseClick,
      modifier = Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.collapseToggle").pointerHoverIcon(PointerIcon.Default)
    ) {
      Row(
        modifier = Modifier.padding(start = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          text = "Changes to review",
          modifier = Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.header"),
          color = JewelTheme.globalColors.text.info,
          fontSize = Typography.labelTextSize() - 1.sp,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
        )
        Spacer(modifier = Modifier.width(2.dp))
        Icon(
          key = AllIconsKeys.General.ChevronDown,
          contentDescription = null,
          modifier = Modifier.size(16.dp).rotate(angle),
        )
      }
    }
    // The weighted spacer takes the free width and pushes the three bulk buttons to the right
    // edge.
    Spacer(Modifier.weight(1f))

    OutlinedButton(onClick = onAcceptAll) { Text(text = "Accept All") }
    Spacer(Modifier.width(5.dp))
    // Reject All is wired to onRejectAll, which the caller binds to state.rollbackAllChanges.
    OutlinedButton(onClick = onRejectAll) { Text(text = "Reject All") }
    Spacer(Modifier.width(5.dp))
    OutlinedButton(onClick = onReviewAll) { Text(text = "Review All") }
    Spacer(Modifier.width(5.dp))
  }
}

/**
 * One row per change: clicking it reviews the change in its file; an undecided change can be accepted or rejected
 * there, a decided one rolled back while that is still possible; each can be compared side by side.
 */
@Composable
private fun AgentChangesList(state: AgentChangesDrawerState) {
  Column(Modifier.fillMaxWidth()) {
    // Rows follow the order of state.changes and carry no keys, so each row's composition is
    // matched by position.
    state.changes.forEach { change ->
      FileChangeRow(
        change = change,
        onClick = { state.reviewChange(change) },
        rollbackAvailable = change.rollbackAvailable,
        onRollback = { state.rollbackChange(change) },
        acceptRejectAvailable = change.status == AgentChangesDrawerState.AgentChange.Status.UNDECIDED,
        onAccept = { state.acceptChange(change) },
        sideBySideDiffAvailable = true,
        onViewSideBySideDiff = { state.openSideBySideDiff(change) },
      )
    }
  }
}

@Composable
private fun FileChangeRow(
  change: AgentChangesDrawerState.AgentChange,
  onClick: () -> Unit,
  rollbackAvailable: Boolean,
  onRollback: () -> Unit,
  acceptRejectAvailable: Boolean,
  onAccept: () -> Unit,
  sideBySideDiffAvailable: Boolean,
  onViewSideBySideDiff: () -> Unit,
) {
  // Clicking anywhere on the row calls onClick, which the list binds to state.reviewChange.
  Row(
    modifier = Modifier
      .padding(horizontal = 8.dp, vertical = 4.dp)
      .onClick(onClick = onClick),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(change.file.name)
    Spacer(Modifier.width(5.dp))
    // The path takes the remaining width and is cut to one ellipsized line. This keeps the
    // trailing buttons and status icon visible however long the path is.
    Text(
      text = change.relativePath,
      modifier = Modifier.weight(1f),
      color = JewelTheme.globalColors.text.info,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )

    // Rollback is offered only when accept/reject is not
    if (rollbackAvailable && !acceptRejectAvailable) {
      // Each optional control brings its own leading spacer, so hidden controls leave no gaps.
      Spacer(Modifier.width(5.dp))
      val rollbackIconKey = AllIconsKeys.Actions.Rollback
      IconActionButton(
        key = rollbackIconKey,
        iconClass = AllIconsKeys.Actions.Rollback.iconClass,
        contentDescription = "Rollback Change",
        onClick = onRollback,
        modifier = Modifier.requiredSize(24.dp),
      ) {
        Text("Rollback Change")
      }
    }
    // The accept and reject buttons appear together, and only for an undecided change.
    if (acceptRejectAvailable) {
      Spacer(Modifier.width(5.dp))
      IconActionButton(
        key = AllIconsKeys.Status.Success,
        iconClass = AllIconsKeys.Status.Success.iconClass,
        contentDescription = "Accept Change",
        onClick = onAccept,
        modifier = Modifier.requiredSize(24.dp),
      ) {
        Text("Accept Change")
      }
      Spacer(Modifier.width(5.dp))
      // Reject shares the rollback callback, so it invokes state.rollbackChange for this change,
      // just like the Rollback button.
      IconActionButton(
        key = AllIconsKeys.Actions.Cancel,
        iconClass = AllIconsKeys.Actions.Cancel.iconClass,
        contentDescription = "Reject Change",
        onClick = onRollback,
        modifier = Modifier.requiredSize(24.dp),
      ) {
        Text("Reject Change")
      }
    }
    // No spacer precedes the diff button, so it sits flush against whatever control comes before
    // it.
    if (sideBySideDiffAvailable) {
      IconActionButton(
        key = AllIconsKeys.Actions.Diff,
        iconClass = AllIconsKeys.Actions.Diff.iconClass,
        contentDescription = null,
        onClick = onViewSideBySideDiff,
      ) {
        Text("View Diff")
      }
    }
    // Process state icon
    val icon = when (change.status) {
      AgentChangesDrawerState.AgentChange.Status.UNDECIDED -> null
      AgentChangesDrawerState.AgentChange.Status.ACCEPTED -> AllIconsKeys.Status.Success
      AgentChangesDrawerState.AgentChange.Status.REJECTED -> AllIconsKeys.RunConfigurations.TestError
      AgentChangesDrawerState.AgentChange.Status.ALL_DECIDED -> AllIconsKeys.Status.Success
    }
    // The status icon, with its 10dp gap, is added only when the status maps to an icon. An
    // undecided row therefore ends at its accept/reject and diff buttons.
    icon?.let {
      Spacer(Modifier.width(10.dp))
      Icon(
        key = it,
        contentDescription = "",
      )
    }
  }
}
