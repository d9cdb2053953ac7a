/*
 * Turns response metadata into citations. Attribution citations come first, and factuality source
 * URIs are then appended as indirect web citations unless an attribution web citation already has
 * that URL.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.google.labs.aida.proto.GenerationSample
import com.google.labs.aida.proto.RecitationAction
import com.google.labs.aida.proto.ResponseMetadata
import com.intellij.openapi.util.TextRange

@Suppress("UnstableApiUsage")
internal object AidaCitationsHandler {
  /**
   * For example, if attribution cites A directly and factuality lists A and B, the result is
   * [direct A, indirect B]; repeated URIs within the factuality list are kept.
   */
  fun getCitations(metadata: ResponseMetadata): List<Citation> {
    val citationsFromAttribution = citationsFromAttributionMetadata(metadata)
    val alreadyCitedUris =
      citationsFromAttribution
        .filterIsInstance<Citation.Web>()
        .mapNotNull { it.url }
        .toSet()

    val urisFromFactuality = metadata.factualityMetadata?.factsList?.map { it.sourceUri } ?: emptyList()
    val additionalCitations =
      urisFromFactuality
        .filter { it !in alreadyCitedUris }
        .map { Citation.Web(CitationAction.CITE_INDIRECT, it) }

    return citationsFromAttribution + additionalCitations
  }

  private fun citationsFromAttributionMetadata(metadata: ResponseMetadata): List<Citation> =
    if (!metadata.hasAttributionMetadata()) {
      emptyList()
    } else {
      val attributionMetadata = metadata.attributionMetadata
      when (attributionMetadata.attributionAction) {
        // BLOCK gives a single citation with no URI, and getCitations still appends factuality
        // citations after it.
        RecitationAction.BLOCK -> listOf(Citation.Web(CitationAction.BLOCK))
        RecitationAction.EXEMPT_FOUND_IN_PROMPT,
        RecitationAction.NO_ACTION -> emptyList()
        else ->
          attributionMetadata.citationsList.filter { it.uri.isNotEmpty() }.map { citation ->
            if (
              citation.sourceType ==
                GenerationSample.Metadata.AttributionMetadata.CitationSourceType.WORLD_FACTS &&
                citation.startIndex < citation.endIndex
            ) {
              // Other actions keep only citations with a non-empty URI. A world-facts citation
              // with start < end gets a range, so 10..25 becomes TextRange(10, 25); 25..25, or any
              // other source type, becomes an indirect citation.
              Citation.Web(
                CitationAction.CITE_DIRECT,
                citation.uri,
                TextRange(citation.startIndex, citation.endIndex),
              )
            } else {
              Citation.Web(CitationAction.CITE_INDIRECT, citation.uri)
            }
          }
      }
    }
}
