/*
 * Models each message in a chat session as one immutable value: a user Request, or one of many
 * ResponseChunk kinds streamed back for it, each carrying the conversation id and SmlMetadata.
 * Because the interface is sealed, a `when` over SmlConversation can cover every case without an
 * else branch. Every chunk exposes an optional text. Plain chunks store it directly, while the
 * others derive it from their own fields or leave it null.
 */
package com.android.studio.ml

import androidx.compose.ui.text.TextRange

import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.FileChange

/** A request or a response chunk exchanged within a conversation. */
sealed interface SmlConversation {
  /**
   * Null only for chunks with no displayable text: tool calls, tool responses, agent change
   * summaries and EndOfMessage.
   */
  val text: String?
  val conversationId: String

  /**
   * Unless the caller passes conversationId, each new Request gets its id from
   * generateConversationId(). Follow-up requests in the same conversation must pass the existing
   * id explicitly.
   */
  data class Request(
    override val text: String,
    override val conversationId: String = generateConversationId(),
    val attachments: List<Attachment> = emptyList(),
    val inlineReferenceRanges: List<TextRange> = emptyList(),
    val isMarkdown: Boolean = false,
  ) : SmlConversation

  /**
   * Each subclass redeclares metadata as a constructor property and forwards it here, so the
   * data-class equals and copy include it.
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
  ) : ResponseChunk(metadata)

  data class TextChunk(
    @RichText.Markdown override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val verified: Boolean = false,
    val topics: List<Topic> = emptyList(),
  ) : ResponseChunk(metadata)

  data class ThoughtChunk(
    @RichText.Markdown override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val header: String? = null,
  ) : ResponseChunk(metadata)

  /**
   * Keeps the ToolHandler with the call so the tool can still be run from this chunk later.
   */
  data class ToolCallChunk(
    override val conversationId: String,
    val tool: Tool<*>,
    val toolHandler: ToolHandler,
    val args: Map<String, Any>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    override val text: String? = null
  }

  /**
   * Pairs a ModelError with optional ActionItems the user can choose from.
   */
  data class ErrorChunk(
    override val conversationId: String,
    val error: ModelError,
    override val metadata: SmlMetadata,
    val actions: List<ActionItem> = emptyList(),
  ) : ResponseChunk(metadata) {
    /**
     * Declared in the body, so text is left out of equals, hashCode and toString. It is still
     * recomputed from error whenever copy builds a new instance.
     */
    @RichText.Markdown override val text: String = error.message
  }

  /**
   * responseStatus falls back to UNKNOWN_RESPONSE_STATUS when the caller gives none.
   */
  data class ToolCallResponseChunk(
    override val conversationId: String,
    val tool: Tool<*>,
    val args: Map<String, Any>,
    val response: String,
    override val metadata: SmlMetadata,
    val responseStatus: ChatBotEvent.ToolCallResponse.ToolCallResponseStatus =
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.UNKNOWN_RESPONSE_STATUS,
  ) : ResponseChunk(metadata) {
    override val text: String? = null
  }

  /**
   * Holds a tool call and its response string together in one chunk, but has no handler and no
   * status.
   */
  data class ToolCallWithResponseChunk(
    override val conversationId: String,
    val tool: Tool<*>,
    val args: Map<String, Any>,
    val response: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    override val text: String? = null
  }

  data class AgentChangesSummaryChunk(
    override val conversationId: String,
    val changes: List<FileChange>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    override val text: String? = null
  }

  data class CitationsChunk(
    override val conversationId: String,
    val citations: List<Citation>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Joins each Citation's toString with newlines. For example, two citations become two lines of
     * text.
     */
    override val text = citations.joinToString("\n") { it.toString() }
  }

  data class FileUsageChunk(
    override val conversationId: String,
    val fileUsage: FileUsage,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Same joining rule as CitationsChunk, applied to fileUsage.includedFiles.
     */
    override val text: String = fileUsage.includedFiles.joinToString("\n") { it.toString() }
  }

  /**
   * Marks the end of a response and carries per-message extras such as topics, name suggestions,
   * actions and code block metadata.
   */
  data class EndOfMessage(
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
    val actions: List<ActionItem> = emptyList(),
    val codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
  ) : ResponseChunk(metadata) {
    /**
     * Typed Nothing?, so the compiler itself guarantees text is always null here.
     */
    override val text: Nothing? = null
  }

  data class BlockedCodeChunk(
    override val conversationId: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Looked up from SmlBundle each time a chunk is constructed, so every instance shows the same
     * bundle message in place of the code.
     */
    override val text: String = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
  }
}
