/*
 * Adapts a chat backend to the Model interface: generateContent sends only the trimmed text of the
 * prompt's last message, makes a blocking call, and returns the one answer as a flow of markdown
 * chunks. The session id from each response is kept in the model and sent with the next request,
 * so successive calls share one conversation.
 */
package com.android.tools.asfp.ext.gemini

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.util.MarkdownChunker
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.collect.ImmutableList
import com.google.idea.asfg.ext.core.IntelliJExtService
import com.google.idea.asfg.ext.plugin.IntelliJExtManager
import com.google.idea.blaze.ext.GenerateAnswersRequest
import com.google.idea.blaze.ext.GenerateAnswersResponse
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class IntelliJExtModel : Model {
  private val extService: IntelliJExtService = IntelliJExtManager.getInstance().service

  private var currentSessionId: String? = null

  override fun config(): ModelConfig {
    // The input limit works out to 28672 - 4096 = 24576 tokens, which leaves the 4096 output
    // tokens inside 28672.
    return ModelConfig(
      providerClass = DuckieModelProvider::class.java.name,
      inputTokenLimit = 28 * 1024 - 4 * 1024,
      outputTokenLimit = 4 * 1024,
      isThirdParty = false,
    )
  }

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    val request =
      GenerateAnswersRequest.newBuilder()
        .setText(prompt.lastMessage().queryString().trim())
        .apply { currentSessionId?.let { setSessionId(it) } }
        .build()

    val response = extService.chatBotModelService.generateAnswers(request)
    // This is stored after every call so the next request continues this session; the first
    // request carries no session id.
    currentSessionId = response.sessionId

    return response.chunk().asFlow()
  }

  private fun GenerateAnswersResponse.chunk(): List<Content.TextContent> {
    // Every chunk gets the same list of all related resource URLs, each cited indirectly with an
    // empty text range.
    val citations =
      relatedResourcesList
        .stream()
        .map { it.url }
        .collect(ImmutableList.toImmutableList())
        .map { Citation.Web(CitationAction.CITE_INDIRECT, it, TextRange.EMPTY_RANGE, null) }

    return MarkdownChunker()
      .chunk(text.trim())
      .map { Content.TextContent(it.trim(), citations, metadata = mapOf("SML_METADATA" to SmlMetadata())) }
  }
}
