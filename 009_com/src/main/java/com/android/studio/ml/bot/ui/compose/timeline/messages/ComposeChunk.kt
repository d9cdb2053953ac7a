/*
 * Defines the pieces that one chat message is split into for display, as variants of a sealed
 * interface that all carry a message id and model metadata. Text, markdown, code, tool calls and
 * their responses, thinking, errors, actions, file usage and citations each keep the data their
 * view needs. UnifiedMarkdown and Thinking hold snapshot state (SnapshotStateList and
 * MutableState), so their contents can change without replacing the chunk. Most toString overrides
 * cut long text to 200 characters with ellipsize.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.agents.ui.AgentChangesSummaryController
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.util.ellipsize
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.markdown.MarkdownBlock

/**
 * Being sealed, every implementation lives in this file, so a `when` over ComposeChunk can cover
 * every case without an else branch.
 */
sealed interface ComposeChunk {
  /**
   * Nullable here, but Text, Markdown, UnifiedMarkdown, AgentChangesSummary, ToolCall,
   * ToolCallResponse, Thinking, Code and Citations narrow it to non-null; BlockedCode, Actions,
   * FileUsage and Error default it to null.
   */
  val metadata: SmlMetadata?
  val messageId: Long

  data class Text(
    val text: String,
    val attachments: List<Attachment>,
    val inlineReferenceRanges: List<TextRange>,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk {
    /**
     * Leaves attachments and inlineReferenceRanges out of the log string and prints the text in
     * full.
     */
    override fun toString(): String {
      return "TextChunk(text=$text, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Markdown(
    @param:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
    val actions: List<ChunkAction> = emptyList(),
  ) : ComposeChunk {
    /**
     * Only rawMarkdown is shortened to 200 characters; markdownBlocks and actions print in full.
     */
    override fun toString(): String {
      return "TextChunk(actions=$actions, markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * Because chunks takes part in data-class equals and hashCode, the result of comparing or
   * hashing this chunk can change after addChunk or replaceChunk.
   */
  data class UnifiedMarkdown(
    val chunks: SnapshotStateList<ComposeChunk>,
    @param:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk {
    fun addChunk(chunk: ComposeChunk) {
      chunks.add(chunk)
    }
    /**
     * The index must lie in 0 until chunks.size: with three chunks, index 2 replaces the last one
     * and index 3 throws IndexOutOfBoundsException.
     */
    fun replaceChunk(index: Int, merged: ComposeChunk) {
      chunks[index] = merged
    }
    override fun toString(): String {
      return "UnifiedMarkdownChunk(markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
    }
  }

  data class AgentChangesSummary(
    val controller: AgentChangesSummaryController,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk

  /**
   * Keeps both the raw argument map and the arguments parsed into the tool's own type Args;
   * response, its MIME type and image stay null when none is set.
   */
  data class ToolCall<Args : Any>(
    val toolCallId: String,
    val tool: Tool<Args>,
    val toolHandler: ToolHandler?,
    val args: Map<String, Any?>,
    val parsedArgs: Args,
    val response: String?,
    val responseMimeType: MimeType?,
    val image: ImageAttachment?,
    val fileChanges: List<FileChange> = emptyList(),
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk

  /**
   * Uses Tool<*> because only the tool itself is kept, not typed arguments; unlike ToolCall,
   * response is never null.
   */
  data class ToolCallResponse(
    val tool: Tool<*>,
    val toolCallId: String,
    val response: String,
    val responseMimeType: MimeType?,
    val image: ImageAttachment?,
    val fileChanges: List<FileChange> = emptyList(),
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
    val changedFiles: List<VirtualFile> = emptyList(),
  ) : ComposeChunk

  /** The model's thoughts before its answer: sections that fill in as they stream, and how long it thought. */
  data class Thinking(
    val sections: List<Section>,
    val durationMs: Long,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk {
    /**
     * Text sits in a MutableState, so a section can grow while it streams without rebuilding the
     * sections list; header may be null.
     */
    data class Section(val header: String?, val text: androidx.compose.runtime.MutableState<String>)
  }

  /**
   * A plain value held by Code, not itself a ComposeChunk.
   */
  data class CodeDiffStats(val fileName: String, val addedLines: Int, val deletedLines: Int)

  data class Code(
    val code: SmlConversation.CodeChunk,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    val isFinished: Boolean = false,
    val codeDiffStats: CodeDiffStats? = null,
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
  ) : ComposeChunk {
    /**
     * Worked once per instance: a null language, a language ideLanguage does not know, or one with
     * no associated file type each throw through `!!`, and runCatching turns that into PLAIN_TEXT.
     * As a body property it is left out of equals and hashCode, and copy() computes it again.
     */
    val fileType: FileType =
      runCatching { ideLanguage(code.language!!)!!.associatedFileType!! }.getOrElse {
        FileTypes.PLAIN_TEXT
      }

    /**
     * Both code and markdownBlock go through toString before being cut to 200 characters.
     */
    override fun toString(): String {
      return "CodeChunk(actions=$actions, code=${code.toString().ellipsize(200)}, markdownBlock=${markdownBlock.toString().ellipsize(200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
    }
  }

  data class BlockedCode(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
  ) : ComposeChunk {
    override fun toString(): String {
      return "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Actions(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ActionItem> = emptyList(),
  ) : ComposeChunk {
    override fun toString(): String {
      return "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * Written with its full package name because the nested class has the same simple name.
   */
  data class FileUsage(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val fileUsage: com.android.tools.idea.studiobot.FileUsage = com.android.tools.idea.studiobot.FileUsage(),
  ) : ComposeChunk {
    override fun toString(): String {
      return "FileUsageChunk(fileUsage=$fileUsage, messageId=$messageId, metadata=$metadata)"
    }
  }

  /* ---------------------------- ERROR MESSAGE -------------------------------------------------*/
  data class Error(
    @param:Nls(capitalization = Nls.Capitalization.Sentence)
    @param:RichText.Markdown
    val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
    val actions: List<ActionItem> = emptyList(),
  ) : ComposeChunk {
    /**
     * Read from error on every access rather than stored, so it never differs from error and takes
     * no part in equality.
     */
    val title: @Nls(capitalization = Nls.Capitalization.Title) String
      get() = error.title

    val severity: ModelError.Severity
      get() = error.severity

    /**
     * Joins an error part and an actions part into one string, cutting each markdown block to 200
     * characters on its own.
     */
    override fun toString(): String {
      return "ErrorChunk(error=$error, markdownBlocks='${markdownBlocks.map { it.toString().ellipsize(200) }}', rawMarkdown='${rawMarkdown.ellipsize(200)}', messageId=$messageId, metadata=$metadata)" +
        "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * Unlike Actions and FileUsage, this chunk requires metadata and has no default for the list.
   */
  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata, // not null
    val citations: List<Citation>,
  ) : ComposeChunk {
    override fun toString(): String {
      return "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
    }
  }
}
