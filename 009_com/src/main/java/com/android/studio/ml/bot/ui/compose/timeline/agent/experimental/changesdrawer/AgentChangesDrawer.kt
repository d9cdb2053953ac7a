/*
 * Renders a collapsible drawer that lists the agent's pending file changes and lets the user keep
 * or revert them one at a time or all together. AgentChangesDrawer reads the change list from
 * AgentChangesDrawerState and draws HeaderRow above one FileChangeRow per change. The state's
 * collapsed flag is both read and written here: the header toggle flips it, and that flag decides
 * the spacer and the animated list body. Every button only forwards its click to a state method
 * (accept, rollback, open), so the state owns all change handling and this UI only displays it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.messages.buildDiffSummaryAnnotatedString
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapUtil
import javax.swing.KeyStroke
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle

// Shortcut hints shown in the accept/reject all tooltips.
private val acceptAllShortcutText =
    KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("control shift ENTER"), null))

/**
 * Built once when the file loads, as display text for the key strokes; the tooltips below only
 * show this text.
 */
private val rejectAllShortcutText =
    KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("control shift Z"), null))

@Composable
public fun AgentChangesDrawer(
    state: AgentChangesDrawerState,
    productBrandingProvider: ProductBrandingProvider,
    modifier: Modifier = Modifier,
) {
    // collectAsState with no initial value subscribes to a StateFlow, so each new list it emits
    // recomposes the header count and the rows below.
    val changes = state.changes.collectAsState()

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        // The header gets only the count and callbacks; the collapse lambda negates
        // state.collapsed, which also drives the spacer and AnimatedVisibility that follow.
        HeaderRow(
            collapsed = state.collapsed,
            changesCount = changes.value.size,
            onCollapseClick = { state.collapsed = !state.collapsed },
            onAcceptAll = state::acceptAllChanges,
            onRejectAll = state::rollbackAllChanges,
            productBrandingProvider = productBrandingProvider,
        )
        // The 1dp gap between header and list appears only while expanded, so a collapsed drawer
        // is just the header row.
        if (!state.collapsed) Spacer(Modifier.height(1.dp))

        // The body needs both an expanded drawer and a non-empty list, so an empty list stays
        // hidden even when expanded while the header still shows a count of 0. The fade uses a
        // damping ratio of 1 (no overshoot) and a stiffer spring than the resize, and the height
        // grows from and shrinks toward the bottom edge.
        AnimatedVisibility(
            visible = !state.collapsed && changes.value.isNotEmpty(),
            enter =
                fadeIn(spring(dampingRatio = 1f, stiffness = 3800f))
                    .plus(
                        expandVertically(
                            spring(dampingRatio = 0.9f, stiffness = 1400f),
                            expandFrom = Alignment.Bottom,
                        )
                    ),
            exit =
                fadeOut(spring(dampingRatio = 1f, stiffness = 3800f))
                    .plus(
                        shrinkVertically(
                            spring(dampingRatio = 0.9f, stiffness = 1400f),
                            shrinkTowards = Alignment.Bottom,
                        )
                    ),
        ) {
            // The caller's modifier is applied to this container, not to the outer Column;
            // heightIn caps it at 350dp, and longer lists scroll inside it.
            VerticallyScrollableContainer(
                modifier =
                    modifier
                        .background(StudioBotComposeUi.Timeline.QueryBox.background)
                        .testTag("chat.timeline.content.queryBox.ContextDrawer.root")
                        .pointerHoverIcon(PointerIcon.Default)
                        .heightIn(max = 350.dp)
            ) {
                Column {
                    // One row per change in list order; each lambda captures its own change, so a
                    // click acts on that entry only.
                    changes.value.forEach { change ->
                        FileChangeRow(
                            change = change,
                            onClick = { state.openChange(change) },
                            onRollback = { state.rollbackChange(change) },
                            onAccept = { state.acceptChange(change) },
                            productBrandingProvider = productBrandingProvider,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HeaderRow(
    collapsed: Boolean,
    changesCount: Int,
    onCollapseClick: () -> Unit,
    onAcceptAll: () -> Unit,
    onRejectAll: () -> Unit,
    productBrandingProvider: ProductBrandingProvider,
) {
    // The icon shows what a click will do: a collapsed drawer shows the expand icon, and an
    // expanded one shows the collapse icon.
    val expandCollapseIcon = if (collapsed) AllIconsKeys.Actions.Expandall else AllIconsKeys.Actions.Collapseall

    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(6.dp))

        IconButton(
            onClick = onCollapseClick,
            modifier =
                Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.collapseToggle")
                    .pointerHoverIcon(PointerIcon.Default),
        ) {
            Row(modifier = Modifier.padding(start = 6.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(expandCollapseIcon, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The localized header is formatted with the change count; softWrap false plus
                // ellipsis keeps it on one line at one sp below the label size.
                Text(
                    SmlBundle.message("sml.studiobot.timeline.changesDrawer.header", changesCount),
                    modifier = Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.header"),
                    fontSize = Typography.labelTextSize() - 1.sp,
                    overflow = TextOverflow.Ellipsis,
                    color = JewelTheme.globalColors.text.info,
                    softWrap = false,
                )
            }
        }

        // The weighted spacer takes the free width, which pushes the two bulk buttons to the right
        // edge.
        Spacer(Modifier.weight(1f))

        // The tooltip shows only the shortcut text; the click calls onAcceptAll, which is the
        // state's acceptAllChanges.
        Tooltip(tooltip = { Text(acceptAllShortcutText) }) {
            // The true argument makes the default cursor override any cursor the label content
            // sets.
            OutlinedButton(onClick = onAcceptAll, modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true)) {
                AcceptAllLabel(productBrandingProvider = productBrandingProvider)
            }
        }

        Spacer(Modifier.width(5.dp))

        // Mirrors the accept button, but the click runs the state's rollbackAllChanges.
        Tooltip(tooltip = { Text(rejectAllShortcutText) }) {
            OutlinedButton(onClick = onRejectAll, modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true)) {
                RejectAllLabel(productBrandingProvider = productBrandingProvider)
            }
        }
        Spacer(Modifier.width(5.dp))
    }
}

/**
 * Draws one change: optional file icon, a file-name link colored by change kind, a diff summary,
 * then keep and revert buttons on the right.
 */
@Composable
private fun FileChangeRow(
    change: AgentChangesDrawerState.AgentChange,
    onClick: () -> Unit,
    onRollback: () -> Unit,
    onAccept: () -> Unit,
    productBrandingProvider: ProductBrandingProvider,
) {
    var isFileLinkHovered by remember { mutableStateOf(false) }

    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(12.dp))

        // The icon and its 6dp gap are drawn only when fileIcon is non-null; without one, the name
        // follows the 12dp indent directly.
        change.fileIcon?.let {
            KnownIcon(it, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }

        // The tooltip shows the relative path, while the link shows only the file name.
        Tooltip(tooltip = { Text(change.relativePath) }) {
            // The checks run in order, so a change flagged both new and deleted takes the plus
            // color; anything neither new nor deleted takes the modified color.
            val linkColor =
                when {
                    change.isNewFile -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
                    change.isDeletion -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus
                    else -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffModified
                }
            val linkStyle = JewelTheme.linkStyle
            // The same color is passed for all six LinkColors slots, so the link keeps its
            // change-kind color in every interaction state; metrics, icons and underline come from
            // the theme's link style.
            Link(
                text = change.fileName,
                style =
                    LinkStyle(
                        colors = LinkColors(linkColor, linkColor, linkColor, linkColor, linkColor, linkColor),
                        metrics = linkStyle.metrics,
                        icons = linkStyle.icons,
                        underlineBehavior = linkStyle.underlineBehavior,
                    ),
                textStyle = Typography.medium(),
                onClick = onClick,
            )
        }

        Spacer(Modifier.width(8.dp))
        // The summary is built from the change's minus and plus counts and truncated to one line
        // when space runs out.
        Text(
            overflow = TextOverflow.Ellipsis,
            text = buildDiffSummaryAnnotatedString(change.minus, change.plus),
            maxLines = 1,
            style = Typography.medium(),
        )

        // Fills the remaining width so the keep and revert buttons line up at the row's right end.
        Spacer(Modifier.weight(1f))

        // Keep calls onAccept, which is the state's acceptChange for this entry; its accessible
        // description and label use the same branding text.
        IconActionButton(
            key = AllIconsKeys.Actions.Checked,
            contentDescription = productBrandingProvider.diffKeepChange,
            onClick = onAccept,
            iconClass = AllIconsKeys.Actions.Checked.iconClass,
        ) {
            Text(productBrandingProvider.diffKeepChange, modifier = Modifier.pointerHoverIcon(PointerIcon.Default))
        }

        Spacer(Modifier.width(5.dp))

        // Revert calls onRollback, which is the state's rollbackChange for this entry, labeled
        // with the branding's revert text.
        IconActionButton(
            key = AllIconsKeys.Actions.Rollback,
            contentDescription = productBrandingProvider.diffRevertChange,
            onClick = onRollback,
            iconClass = AllIconsKeys.Actions.Rollback.iconClass,
        ) {
            Text(productBrandingProvider.diffRevertChange, modifier = Modifier.pointerHoverIcon(PointerIcon.Default))
        }

        Spacer(Modifier.width(8.dp))
    }
}
