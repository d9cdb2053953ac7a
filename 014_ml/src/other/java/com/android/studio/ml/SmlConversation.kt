package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType

/** Represents a conversable item in the timeline. */
sealed interface SmlConversation {
  val text: String?

  /** Represents a request sent to the model. */
  data class Request(
    override val text: String,
    val attachments: List<Attachment> = emptyList(),
    val isMarkdown: Boolean = false,
  ) : SmlConversation

  /** Represents a chunk of a response from the model. */
  sealed class ResponseChunk(open val metadata: SmlMetadata) : SmlConversation

  /** Represents a chunk of code or some other format in the response from the model. */
  data class CodeChunk(
    override val text: String,
    override val metadata: SmlMetadata,
    val language: MimeType? = null,
    val fragments: List<CodeFragment> = emptyList(),
    val errors: List<String> = emptyList(),
    val precomputedDependencies: List<DependencyInfo> = emptyList(),
    val actions: List<CodeBlockAction> = emptyList(),
  ) : ResponseChunk(metadata)

  /** Represents a chunk of text in the response from the model. */
  data class TextChunk(
    @RichText.Markdown override val text: String,
    override val metadata: SmlMetadata,
    val verified: Boolean = false,
    val topics: List<Topic> = emptyList(),
  ) : ResponseChunk(metadata)

  /**
   *  Represents a chunk of a response from the model detailing an [ModelError].
   *  Contains the message provided in the [ModelError] converted to text in the [SmlConversation].
   */
  data class ErrorChunk(
    val error: ModelError,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Declared in the body rather than the constructor, so text is left out of equals, hashCode,
     * copy and toString; two chunks with the same error and metadata are equal.
     */
    @RichText.Markdown
    override val text = error.message
  }

  /** Contains citations associated with the response. */
  data class CitationsChunk(
    val citations: List<Citation>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk(metadata) {
    /**
     * Puts one citation per line, using each citation's toString; an empty list gives an empty
     * string.
     */
    override val text: String = citations.joinToString(separator = "\n") { it.toString() }
  }

  /** Response chunk that signifies end of model response. */
  data class EndOfMessage(
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
  ) : ResponseChunk(metadata) {
    /**
     * Its type is inferred as Nothing?, so an end marker never carries text; this is why text is
     * nullable on the interface.
     */
    override val text = null
  }

  /** Rendered response for blocked code. */
  data class BlockedCodeChunk(override val metadata: SmlMetadata) : ResponseChunk(metadata) {
    /**
     * Looked up from the bundle once, when each chunk is built.
     */
    override val text = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
  }
}
