package com.android.studio.ml.bot.ui.compose.timeline

import com.android.tools.idea.studiobot.MimeType

/**
 * An [Attachment] that is tied to a specific type of context information.
 */
sealed interface TypedAttachment : Attachment {
  /** Mime type of the associated context. */
  val mimeType: MimeType
}
