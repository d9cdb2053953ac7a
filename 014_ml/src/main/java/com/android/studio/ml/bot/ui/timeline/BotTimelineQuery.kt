/*
 * Pairs submitted query text with attachments, which default to empty.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.compose.timeline.Attachment

data class BotTimelineQuery(val query: String, val attachments: List<Attachment> = listOf())
