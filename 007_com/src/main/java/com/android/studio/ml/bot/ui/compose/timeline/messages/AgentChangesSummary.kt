/*
 * Renders a panel summarising the files an agent changed, driven entirely by an
 * AgentChangesSummaryController. It reads the controller's summarizedChanges map, the fileIcons
 * flow, and each change's rolledBack and canBeRolledBack flows. Button clicks go back to
 * controller methods that roll changes back or open diffs. While any change can still be rolled
 * back, a launched effect polls the controller once a second for file modifications. A header row
 * holds the rollback-all and open-all actions, and below it each file gets a row with its icon,
 * name, counts, status and buttons.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.ui.AgentChangesSummaryController
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.util.Icon
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The early return happens before any effect is launched, so an empty map neither polls nor draws
 * anything.
 */
@Composable
fun AgentChangesSummary(controller: AgentChangesSummaryController, modifier: Modifier = Modifier) {

    // Nothing to show if empty
    if (controller.summarizedChanges.isEmpty()) return

    // Regularly check for file modifications
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect starts once when the composable enters composition and is not
        // restarted. It reads each flag's value directly on every pass, and once no change reports
        // canBeRolledBack the loop ends for good.
        while (controller.summarizedChanges.values.any { it.canBeRolledBack.value }) {
            // The first check runs immediately, and each later check follows a one-second delay.
            controller.checkForFileModifications()
            delay(1000L)
        }
    }

    // Show a list of files with changes.
    Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "Files Changed", fontWeight = FontWeight.Bold)
            // The weighted spacer takes all free width, pushing the button group to the right edge
            // of the header.
            Spacer(Modifier.weight(1f))
            // Top Right buttons
            val rollbackAllAvailable = controller.summarizedChanges.values.any { it.canBeRolledBack.collectAsState().value }
            // rollbackAllAvailable is true when any change's canBeRolledBack flow holds true.
            // Because any stops at the first true, later flows are not collected in that pass.
            Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top) {

                // Rollback All
                DisableSelection {
                    // A weight without fill lets the button shrink when space is tight but never
                    // grow beyond its content.
                    OutlinedButton(
                        onClick = { controller.rollbackAllChanges() },
                        modifier = Modifier.weight(1f, fill = false),
                        enabled = rollbackAllAvailable,
                        content = { Text(text = "Rollback All") }
                    )
                }

                Spacer(Modifier.width(4.dp))

                // Open All Changes
                DisableSelection {
                    // Unlike Rollback All, this button has no enabled condition and is always
                    // clickable.
                    OutlinedButton(
                            onClick = { controller.openAllChangesInDiffView() },
                            modifier = Modifier.weight(1f, fill = false),
                            content = { Text(text = "All Changes") }
                    )
                }
            }
        }//end top row

        Spacer(Modifier.height(5.dp))

        // Rows appear in the map's iteration order, spaced 4dp apart inside the rounded box.
        RoundedCornerBox {
            Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                controller.summarizedChanges.forEach { (file, change) ->
                    Row(
                            modifier = Modifier.fillMaxWidth(),  // Fill width only!
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        // If the icon map has no entry for the file, both the icon and its spacer
                        // are skipped, so the name starts at the left edge.
                        controller.fileIcons.collectAsState().value[file]?.let {
                            Icon(it)
                            Spacer(Modifier.width(4.dp))
                        }
                        val newFile = change.isNewFile

                        // Limits long file names to one ellipsised line so the counts and buttons
                        // stay on the same row. The weighted row takes the width left by the
                        // buttons, which stay at the right edge.
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // With fill false, the name takes only the width it needs, but it is the
                        // only shrinkable child. When space runs out, the name is ellipsised while
                        // the marker and counts keep their size.
                        Text(text = file.name, overflow = TextOverflow.Ellipsis,
                                maxLines = 1, modifier = Modifier.weight(1f, fill = false) )

                        if (newFile) {
                            Text(" (new file)")
                        }


                        Spacer(Modifier.width(6.dp))

                        // The counts are added as two coloured spans, so a diff with plus 12 and
                        // minus 3 reads "+12 -3" in green-style and red-style colours.
                        Text(buildAnnotatedString {
                            withStyle(style = SpanStyle(color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus)) {
                                append("+" + change.diff.plus.toString())
                            }
                            append(" ")
                            withStyle(style = SpanStyle(color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus)) {
                                append("-" + change.diff.minus.toString())
                            }
                        }, fontWeight = FontWeight.SemiBold)
                        }

                        // Collecting both flows makes this row recompose when a rollback or a
                        // modification check changes either flag.
                        val rolledBack by change.rolledBack.collectAsState()
                        val canBeRolledBack by change.canBeRolledBack.collectAsState()

                        // This label and the rollback button below are decided independently, so
                        // both show if both flags are true.
                        if (rolledBack) {
                            Spacer(Modifier.width(5.dp))
                            Text(text = "Rolled back",
                                 color = JewelTheme.globalColors.text.info,
                                 fontStyle = FontStyle.Italic,
                                 overflow = TextOverflow.Ellipsis,
                                 maxLines = 1)
                        }

                        // This spacer stays even when the rollback button is absent, keeping a gap
                        // before the diff button.
                        Spacer(Modifier.width(5.dp))

                        // The button is omitted rather than disabled, so the row has one fewer
                        // icon when rollback is unavailable.
                        if (canBeRolledBack) {
                            IconActionButton(key = AllIconsKeys.Actions.Rollback,
                                    iconClass = AllIconsKeys.Actions.Rollback.iconClass,
                                    modifier = Modifier.requiredSize(24.dp),
                                    contentDescription = "Rollback Change",
                                    onClick = { controller.rollbackChange(change) }
                            ) {
                                // This text is the button's tooltip content, separate from the
                                // contentDescription above.
                                Text("Rollback Change")
                            }
                        }

                        Spacer(Modifier.width(4.dp))

                        // The diff button is always present, and requiredSize keeps it at 24dp
                        // even under tighter constraints.
                        IconActionButton(key = AllIconsKeys.Actions.Diff,
                                iconClass = AllIconsKeys.Actions.Diff.iconClass,
                                modifier = Modifier.requiredSize(24.dp),
                                contentDescription = "View Diff",
                                onClick = { controller.openInDiffView(change) }
                        ) {
                            Text("View Diff")
                        }
                    }
                }

            }
        }
    }
}
