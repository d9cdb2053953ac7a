package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.util.ReferenceIcon

/**
 * Marks an [Attachment] as being kept in the context drawer.
 *
 * A [attachedByUser] flag distinguishes an attachment that has been explicitly attached to the
 * conversation by the user, as opposed to one tacked on as a basic contextual element.
 */
sealed interface ContextDrawerAttachment : Attachment {
  override val id: String
  val attachedByUser: Boolean
  /** The user-friendly name to display to the user in the context drawer. */
  val displayName: String
  /**
   * Details, module name and icon may be null, so readers must handle their absence.
   */
  val details: String?
  val moduleName: String?
  val icon: ReferenceIcon?
  val isSticky: Boolean
}
