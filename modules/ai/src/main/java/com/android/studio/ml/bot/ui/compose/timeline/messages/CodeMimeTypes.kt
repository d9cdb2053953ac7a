package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.tools.idea.studiobot.MimeType as StudioBotMimeType
import org.jetbrains.jewel.foundation.code.MimeType

/** The code highlighter's mime type for the IDE's LLM API one (010 DefaultToolCall's `MimeType(mimeType)`). */
internal fun MimeType(mimeType: StudioBotMimeType): MimeType = MimeType(mimeType.mimeType)
