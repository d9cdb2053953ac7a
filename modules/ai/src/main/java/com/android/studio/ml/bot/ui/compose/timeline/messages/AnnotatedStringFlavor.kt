package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import java.awt.datatransfer.DataFlavor

private val ANNOTATED_STRING_FLAVOR = DataFlavor(AnnotatedString::class.java, "Styled text")

/** The clipboard flavor of text copied from the chat with its styles (a Compose [AnnotatedString]). */
fun getAnnotatedStringFlavor(): DataFlavor = ANNOTATED_STRING_FLAVOR
