package com.android.studio.ml.aida

import com.android.studio.ml.AidaCitationsHandler
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.google.gson.Gson
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.GenerateCodeResponse

/**
 * Turns the AIDA service's answers into the LLM API's content. Once a chunk's citations say the answer is
 * blocked, [hideGenerated] is set and the rest of that answer is dropped.
 */
class AidaResponseConverter {
  var hideGenerated: Boolean = false
    private set

  /** The content of one streamed chunk; null when it carries nothing to show. */
  fun toModelContent(response: DoConversationResponse): Content? {
    val citations = AidaCitationsHandler.getCitations(response.metadata)
    if (citations.any { it is Citation.Web && it.action == CitationAction.BLOCK }) hideGenerated = true
    if (hideGenerated) return null
    return when (response.outputChunkCase) {
      DoConversationResponse.OutputChunkCase.TEXT_CHUNK -> Content.TextContent(response.textChunk.text, citations)
      DoConversationResponse.OutputChunkCase.CODE_CHUNK -> {
        val language = response.codeChunk.inferenceLanguage.name.lowercase().takeUnless { it == "language_unspecified" }.orEmpty()
        Content.TextContent("```$language\n${response.codeChunk.code}\n```\n", citations)
      }
      DoConversationResponse.OutputChunkCase.FUNCTION_CALL_CHUNK -> {
        val call = response.functionCallChunk.functionCall
        @Suppress("UNCHECKED_CAST")
        val args = (gson.fromJson(call.argsJson.ifEmpty { "{}" }, Map::class.java) as Map<String, Any>?).orEmpty()
        Content.FunctionCall(call.name, args)
      }
      else -> null
    }
  }

  /** One text content per generated sample. */
  fun toModelContent(response: GenerateCodeResponse): List<Content> =
    response.samplesList.map { Content.TextContent(it.generationString, AidaCitationsHandler.getCitations(response.metadata)) }

  private companion object {
    val gson = Gson()
  }
}
