package com.android.studio.ml.bot.ui.compose.timeline

import java.nio.file.Path

/** Represents an attachment from the local device storage, identified by a [Path]. */
sealed interface LocalFileAttachment : TypedAttachment {
  /**
   * The file on local storage that identifies this attachment.
   */
  val path: Path
}
