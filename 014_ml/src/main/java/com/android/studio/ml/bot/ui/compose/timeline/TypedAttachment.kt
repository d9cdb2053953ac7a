package com.android.studio.ml.bot.ui.compose.timeline

/**
 * An [Attachment] that is tied to a specific type of context information.
 */
internal sealed interface TypedAttachment : Attachment {
  /** Mime type of the associated context. */
  val mimeType: String
}
