/*
 * Defines the two kinds of timeline message. A user question has fixed chunks, and its attachments
 * are split between images and everything else. A bot response keeps its chunks, verified chunks,
 * citations, progress flag and feedback in Compose snapshot state. That lets a response be filled
 * in after it is created while readers observe the changes. Both kinds override toString to print
 * chunk counts rather than the chunk contents.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap

import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.Citation

internal sealed interface ComposeMessage {
  val id: Long
  val chunks: List<ComposeChunk>

  data class UserQuestion(
    override val id: Long,
    override val chunks: List<ComposeChunk>,
    val avatar: ImageBitmap?,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage {
    // If any element of otherAttachments is an ImageAttachment, check throws IllegalStateException
    // and the question is never built.
    init {
      // Ensure that images are not added to [otherAttachments]
      check(otherAttachments.none { it is ImageAttachment }) {
        "Image attachments must be added to imageAttachments, not to otherAttachments"
      }
    }

    override fun toString(): String =
      "UserQuestion(id=$id, chunks=${chunks.size}, avatar=$avatar, imageAttachments=$imageAttachments, otherAttachments=$otherAttachments)"
  }

  /**
   * Each default creates fresh state for that instance, so responses never share lists. inProgress
   * starts as true and feedbackModel starts as null.
   */
  data class BotResponse(
    override val id: Long,
    override val chunks: SnapshotStateList<ComposeChunk> = SnapshotStateList(),
    val verifiedResponseChunks: SnapshotStateList<ComposeChunk> = SnapshotStateList(),
    val citations: SnapshotStateList<Citation> = SnapshotStateList(),
    // Indicates if we are still receiving content, or done.
    val inProgress: MutableState<Boolean> = mutableStateOf<Boolean>(true),
    // Specifies the feedback status
    val feedbackModel: MutableState<MessageFeedbackModel?> = mutableStateOf<MessageFeedbackModel?>(null),
  ) : ComposeMessage {
    /**
     * derivedStateOf re-reads the list whenever it changes, but it notifies readers only when the
     * Boolean flips. Adding a second verified chunk keeps the value true and triggers no update.
     */
    val hasVerifiedChunks: State<Boolean> = derivedStateOf {
      verifiedResponseChunks.isNotEmpty()
    }
    val hasCitations: State<Boolean> = derivedStateOf {
      citations.isNotEmpty()
    }

    /**
     * This reads the current values of inProgress and feedbackModel. Unlike the chunk lists,
     * citations are printed in full.
     */
    override fun toString(): String =
      "BotResponse(chunks=${chunks.size}, id=$id, verifiedResponseChunks=${verifiedResponseChunks.size}, citations=$citations, inProgress=${inProgress.value}, feedbackModel=${feedbackModel.value})"
  }
}
