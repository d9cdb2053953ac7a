package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.ImageBitmap

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ChunkContainer
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.util.CitationUtils
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Model associated with UI representation of a message. */
sealed interface ComposeMessage {
  val id: Long
  /**
   * The content chunks of a message. The message may be be represented by multiple chunks to allow
   * for streaming partial markdown blocks, such as paragraph by paragraph.
   */
  val chunks: List<ComposeChunk>

  val conversationId: String

  fun getCitationsForCode(codeText: String): List<Citation> {
    if (this !is BotResponse) {
      return emptyList() // No citations to display for non bot messages
    }

    val rawBotResponse =
      chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().joinToString(separator = "") {
        it.rawMarkdown
      }

    // indexOf returns the first match only, so a snippet that appears twice in the response always
    // maps to its earliest occurrence. Offsets are into the concatenated raw text of the
    // UnifiedMarkdown chunks, so citation ranges are compared in those coordinates.
    val start = rawBotResponse.indexOf(codeText)
    if (start == -1) {
      // If we cant find the code text, we cant find citations
      return emptyList()
    }

    // End is exclusive. For example, a 3-character snippet found at offset 10 gives the range
    // 10..13.
    val codeRange = TextRange(start, start + codeText.length)

    return CitationUtils.getCitationsForRange(citations, codeRange)
  }

  /**
   * BotResponse's property getter is renamed with JvmName so it does not clash with this method's
   * JVM signature. The result is a copy, so callers cannot mutate the state list through it.
   */
  fun getCodeBlockIntegrationMetadata(): List<IntegrateCodeBlockMetadata> {
    return if (this is BotResponse) {
      codeBlockIntegrationMetadata.toList()
    } else {
      emptyList()
    }
  }

  fun getCodeBlockIntegrationMetadataForCode(
    chunkIndex: Int
  ): IntegrateCodeBlockMetadata.FileChange? {
    if (this !is BotResponse) {
      return null
    }

    // Changes are flattened in list order, which decides which change counts as "first" for an
    // index.
    val allChanges =
      codeBlockIntegrationMetadata.filterIsInstance<IntegrateCodeBlockMetadata.FileChanges>().flatMap {
        it.fileChanges
      }

    // The first file change recorded for the chunk index wins
    return allChanges.firstOrNull { it.index == chunkIndex }
  }

  @StabilityInferred(parameters = 0)
  data class UserQuestion(
    override val id: Long,
    override val chunks: List<ComposeChunk>,
    override val conversationId: String,
    val avatar: ImageBitmap?,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage {
    /**
     * Fails construction with IllegalStateException when an image is put in otherAttachments.
     */
    init {
      if (otherAttachments.any { it is ImageAttachment }) {
        error(
          "Image attachments must be added to imageAttachments, not to otherAttachments"
        )
      }
    }

    /** The text the user asked, as the question's chunks hold it. */
    fun userPromptText(): String =
      chunks.joinToString("") {
        when (it) {
          is ComposeChunk.Text -> it.text
          is ComposeChunk.UnifiedMarkdown -> it.rawMarkdown
          is ComposeChunk.Markdown -> it.rawMarkdown
          else -> ""
        }
      }

    override fun toString(): String {
      return "UserQuestion(id=$id, chunks=${chunks.size}, avatar=$avatar, imageAttachments=$imageAttachments, otherAttachments=$otherAttachments)"
    }
  }

  @StabilityInferred(parameters = 0)
  data class BotResponse(
    override val id: Long,
    override val conversationId: String,
    val initialChunks: List<ComposeChunk> = emptyList(),
    val verifiedResponseChunks: SnapshotStateList<ComposeChunk> = SnapshotStateList(),
    val citations: SnapshotStateList<Citation> = SnapshotStateList(),
    val webCitations: SnapshotStateList<Citation> = SnapshotStateList(),
    val promptCitations: SnapshotStateList<Citation> = SnapshotStateList(),
    val fileUsage: MutableState<FileUsage> = mutableStateOf(FileUsage()),
    val inProgress: MutableState<Boolean> = mutableStateOf(true),
    val feedbackModel: MutableState<MessageFeedbackModel?> = mutableStateOf(null),
    @get:JvmName("getCodeBlockIntegrationMetadata_2")
    val codeBlockIntegrationMetadata: SnapshotStateList<IntegrateCodeBlockMetadata> = SnapshotStateList(),
  ) : ComposeMessage, ChunkContainer {
    /** The class of the model provider that answered, set when the response starts. */
    val initialModelProviderClass: SnapshotStateList<String> = SnapshotStateList()

    // We need a mutable state list to be able to add new chunks to the message
    private val _chunks: SnapshotStateList<ComposeChunk> = mutableStateListOf<ComposeChunk>().apply {
      addAll(initialChunks)
    }
    /**
     * derivedStateOf only notifies readers when the boolean flips, not on every chunk added.
     */
    val hasChunks: State<Boolean> = derivedStateOf { _chunks.isNotEmpty() }
    val hasVerifiedChunks: State<Boolean> = derivedStateOf { verifiedResponseChunks.isNotEmpty() }
    val hasWebCitations: State<Boolean> = derivedStateOf { webCitations.isNotEmpty() }
    val hasPromptCitations: State<Boolean> = derivedStateOf { promptCitations.isNotEmpty() }
    val hasIncludedFiles: State<Boolean> = derivedStateOf { fileUsage.value.includedFiles.isNotEmpty() }

    /**
     * The content chunks of a message. The message may be be represented by multiple chunks to allow
     * for streaming partial markdown blocks, such as paragraph by paragraph.
     */
    override val chunks: List<ComposeChunk>
      get() = _chunks.toList()

    @RequiresEdt
    fun addChunk(chunk: ComposeChunk) {
      _chunks.add(chunk)
    }

    @RequiresEdt
    override fun appendChunk(chunk: ComposeChunk) = addChunk(chunk)

    /** Empties the response on screen (a stopped answer that is deleted). */
    @RequiresEdt
    fun clearChunks() = _chunks.clear()

    @RequiresEdt
    override fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
      // Matches by equals and replaces only the first equal chunk. If old is absent, the call does
      // nothing.
      val index = _chunks.indexOf(old)
      if (index < 0) {
        return
      }
      _chunks[index] = new
    }

    override fun toString(): String {
      return "BotResponse(chunks=${chunks.size}, id=$id, verifiedResponseChunks=${verifiedResponseChunks.size}, citations=$citations, inProgress=${inProgress.value}, feedbackModel=${feedbackModel.value})"
    }
  }
}
