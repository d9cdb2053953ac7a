package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.TextRange
import com.google.api.services.cloudcode_pa.v1internal.model.Citation as CitationMetadata

/** The sources the server says an answer (or the question) quotes, as the chat shows them, and whether to block it. */
@Service
class RecitationUtils {
  /** An answer that quotes sources is blocked when the administrator blocks cited answers. */
  fun shouldBlockCitedResponse(citations: List<CitationMetadata>?): Boolean =
    !citations.isNullOrEmpty() && service<FeatureFlagsService>().isAdminCitationBlocked()

  fun buildCitationsList(citations: List<CitationMetadata>?): List<Citation> = citations.orEmpty().map { it.toCitation(CitationAction.CITE_DIRECT) }

  fun buildPromptCitationsList(citations: List<CitationMetadata>?): List<Citation> =
    citations.orEmpty().map { it.toCitation(CitationAction.CITE_INDIRECT) }

  private fun CitationMetadata.toCitation(action: CitationAction): Citation {
    val range = if (startIndex != null && endIndex != null && startIndex <= endIndex) TextRange(startIndex, endIndex) else null
    return Citation.Web(action, uri, range, license)
  }
}
