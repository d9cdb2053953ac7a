/*
 * Models a conversation as a stream of typed entries: a user Request, then ResponseChunk subtypes
 * for model text, code, thoughts, errors, tool calls and their results, summaries, citations, file
 * usage, blocked code and an end marker. Each entry has a nullable text and the conversationId it
 * belongs to, and each chunk passes its SmlMetadata up to the ResponseChunk base. CodeChunk,
 * TextChunk and ToolCallChunk also implement ThoughtSignableChunk, so callers can read
 * thoughtSignature without knowing the concrete type. Because the interface is sealed, a when over
 * SmlConversation can be exhaustive.
 */
package com.android.studio.ml

import androidx.compose.ui.text.TextRange

import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler

sealed interface SmlConversation {
  /**
   * Nullable here so that chunks with nothing to display can report null, while Request and
   * several chunks narrow it to a non-null String.
   */
  val text: String?
  val conversationId: String

  /**
   * Only Request creates its own id: each construction without one calls generateConversationId,
   * while every chunk must be given its conversationId explicitly.
   */
  data class Request(
    override val text: String,
    override val conversationId: String = generateConversationId(),
    val attachments: List<Attachment> = emptyList(),
    val inlineReferenceRanges: List<TextRange> = emptyList(),
    val isMarkdown: Boolean = false,
  ) : SmlConversation

  /**
   * metadata is open so that each data-class subtype can override it with its own constructor
   * property and still hand the same value to this base.
   */
  sealed class ResponseChunk(open val metadata: SmlMetadata) : SmlConversation

  data class CodeChunk(
    override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val language: MimeType? = null,
    val fragments: List<CodeFragment> = emptyList(),
    val errors: List<String> = emptyList(),
    val precomputedDependencies: List<DependencyInfo> = emptyList(),
    val actions: List<CodeBlockAction> = emptyList(),
    override val thoughtSignature: String? = null,
  ) : ResponseChunk(metadata), ThoughtSignableChunk

  data class TextChunk(
    @RichText.Markdown override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val verified: Boolean = false,
    val topics: List<Topic> = emptyList(),
    override val thoughtSignature: String? = null,
  ) : ResponseChunk(metadata), ThoughtSignableChunk

  data class ThoughtChunk(
    @RichText.Markdown override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val header: String? = null,
  ) : ResponseChunk(metadata)

  data class ErrorChunk(
    override val conversationId: String,
    val error: ModelError,
    override val metadata: SmlMetadata,
    val actions: List<ActionItem> = emptyList(),
  ) : ResponseChunk(metadata) {
    /**
     * Taken from error.message when the chunk is built; as a body property it is left out of
     * equals, hashCode and copy.
     */
    @RichText.Markdown override val text: String = error.message
  }

  /**
   * Unlike the two tool-response chunks, this one carries the ToolHandler along with the tool and
   * its args.
   */
  data class ToolCallChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val toolHandler: ToolHandler,
    val args: Map<String, Any>,
    override val metadata: SmlMetadata,
    override val thoughtSignature: String? = null,
  ) : ResponseChunk(metadata), ThoughtSignableChunk {
      /**
       * Starts as null, and the private setter means only code inside this class can change it;
       * being in the body, it does not affect equality.
       */
      override var text: String? = null
        private set
  }


  /**
   * Compared with ToolCallWithResponseChunk, this one also carries a responseStatus and lets image
   * default to null.
   */
  data class ToolCallResponseChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val args: Map<String, Any>,
    val response: String,
    val responseMimeType: MimeType? = null,
    val image: ImageAttachment? = null,
    override val metadata: SmlMetadata,
    val toolCallMetadata: ToolCallMetadata,
    val responseStatus: ChatBotEvent.ToolCallResponse.ToolCallResponseStatus,
    val thoughtSignature: String? = null,
    val fileChanges: List<FileChange> = emptyList(),
  ) : ResponseChunk(metadata) {
    override var text: String? = null
      private set
  }

  /**
   * Here image has no default, so every caller must pass it, even when it is null.
   */
  data class ToolCallWithResponseChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val args: Map<String, Any>,
    val response: String,
    val responseMimeType: MimeType? = null,
    val image: ImageAttachment?,
    override val metadata: SmlMetadata,
    val toolCallMetadata: ToolCallMetadata,
    val thoughtSignature: String? = null,
    val fileChanges: List<FileChange> = emptyList(),
  ) : ResponseChunk(metadata) {
    override var text: String? = null
      private set
  }

  /**
   * A summary of the conversation before it was compressed, starting from the exchange [conversationId] (empty: from
   * the start); the prompt sends it in place of those earlier exchanges.
   */
  data class SummaryChunk(
    val summary: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Mirrors summary, so code that reads text gets the summary without knowing this subtype.
     */
    override val text: String = summary
  }

  data class AgentChangesSummaryChunk(
    override val conversationId: String,
    val changes: List<FileChange>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    override var text: String? = null
      private set
  }

  data class CitationsChunk(
    override val conversationId: String,
    val citations: List<Citation>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Joins one citationText line per citation; for example, two citations give two lines
     * separated by one newline, and an empty list gives an empty string.
     */
    override val text: String = citations.joinToString("\n") { citationText(it) }
  }

  data class FileUsageChunk(
    override val conversationId: String,
    val fileUsage: FileUsage,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Joins the includedFileText of each included file, one per line; with no included files the
     * text is empty.
     */
    override val text: String = fileUsage.includedFiles.joinToString("\n") { includedFileText(it) }
  }

  data class EndOfMessage(
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
    val actions: List<ActionItem> = emptyList(),
    val codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
  ) : ResponseChunk(metadata) {
    /**
     * The type Nothing? means this property can only ever hold null, so the end marker never has
     * displayable text.
     */
    override var text: Nothing? = null
      private set
  }

  data class BlockedCodeChunk(
    override val conversationId: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Resolved once from SmlBundle when the chunk is built, so every blocked chunk shows the same
     * bundled message, not model output.
     */
    override val text: String = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
  }

  /**
   * ToolCallResponseChunk and ToolCallWithResponseChunk have a thoughtSignature of their own but
   * do not implement this interface, so a type check against it does not match them.
   */
  interface ThoughtSignableChunk {
    val thoughtSignature: String?
  }
}
