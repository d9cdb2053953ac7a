/*
 * Shows a proposed product requirements document as a chat timeline message, followed by a control
 * that reflects its approval state. The title, the divider, the two bullet sections and the
 * approval area are stacked top to bottom in one column. All content comes from the PrdApprover:
 * `prd` supplies the text, and `state.value` decides whether an Accept button or a status label
 * appears. Clicking Accept only calls the approver's `onAcceptButtonClick`. Any change to the
 * state has to come back through `state` before this view shows it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprovalState
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

@Composable
fun PrdApprovalToolCall(prdApprover: PrdApprover) {
    // The state is read once per composition, and the `when` below branches on this snapshot
    // rather than re-reading the approver.
    val state = prdApprover.state.value
    val prd = prdApprover.prd

    Column {
        Text(
            prd.title,
            modifier = Modifier.padding(bottom = 4.dp),
            style = JewelTheme.defaultTextStyle.merge(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Divider(
            Orientation.Horizontal,
            modifier = Modifier.padding(bottom = 12.dp)
                .fillMaxWidth(),
            thickness = 1.dp
        )
        // Items in both sections are parsed by `splitTitleAndDescription`, so an entry written as
        // "Name: detail" gets a bold "Name:" prefix.
        BulletList(
            title = "Key Features",
            list = prd.keyFeaturesList,
        )
        BulletList(
            title = "High-Level Tech Stack",
            list = prd.techStackList
        )
        Box(
            modifier = Modifier.padding(vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only WAITING offers an action. APPROVED and REJECTED show a fixed label, and any
            // other state leaves the box empty.
            when (state) {
                PrdApprovalState.WAITING -> {
                    DefaultButton(
                        onClick = prdApprover.onAcceptButtonClick,
                        content = {
                            Text(
                                "Accept",
                                style = JewelTheme.defaultTextStyle.merge(
                                    color = JewelTheme.globalColors.text.normal
                                )
                            )
                        }
                    )
                }

                PrdApprovalState.APPROVED -> {
                    Text(
                        "Approved",
                        style = JewelTheme.defaultTextStyle.merge(
                            color = JewelTheme.globalColors.text.info
                        )
                    )
                }

                PrdApprovalState.REJECTED -> {
                    Text(
                        "Rejected",
                        style = JewelTheme.defaultTextStyle.merge(
                            color = JewelTheme.globalColors.text.info
                        )
                    )
                }

                else -> Unit
            }
        }
    }
}

/**
 * Splits one bullet entry into a title and a description. For example, "Compose: UI toolkit"
 * becomes ("Compose", " UI toolkit"), keeping the leading space, and ":x" gives an empty title
 * with "x".
 */
private fun splitTitleAndDescription(str: String): Pair<String, String> {
    // Only the first ':' separates the title; the description may contain more.
    val splitStr = str.split(":", limit = 2)
    return if (splitStr.size > 1) {
        Pair(splitStr[0], splitStr[1])
    } else {
        // With no colon, the whole string becomes the description and the title is empty, which
        // tells BulletList to skip the bold prefix.
        Pair("", splitStr[0])
    }
}

@Composable
private fun BulletList(title: String, list: List<String>) {
    val bullet = "\u2022"
    // The first line starts flush with the bullet, and any wrapped lines are indented 12sp so they
    // sit under the text rather than under the bullet.
    val paragraphStyle = ParagraphStyle(textIndent = TextIndent(firstLine = 0.sp, restLine = 12.sp))
    Column {
        Text(
            title,
            modifier = Modifier.padding(bottom = 16.dp),
            style = JewelTheme.defaultTextStyle.merge(
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
        )
        val text = buildAnnotatedString {
            list.forEach {
                val (title, details) = splitTitleAndDescription(it)
                // Wrapping each item in the paragraph style makes it its own paragraph, so the
                // hanging indent restarts for every bullet.
                withStyle(style = paragraphStyle) {
                    append(bullet)
                    append("\t\t")
                    // An empty title drops the bold prefix and the colon, so an entry like ":x"
                    // renders as just the bullet and "x".
                    if (title.isNotEmpty()) {
                        withStyle(
                            style = SpanStyle(
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append("$title: ")
                        }
                    }
                    append(details)
                    // Every item ends with a newline, including the last one, so the text always
                    // ends with an empty line.
                    append("\n")
                }
            }
        }

        Text(text)
    }
}
