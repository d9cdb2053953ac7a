// Stand-in for the ext service's GenerateAnswersResponse message (com.google.idea.blaze.ext): the answer's text, its
// session and the resources it cites.
package com.google.idea.blaze.ext

class GenerateAnswersResponse(val sessionId: String, val text: String, val relatedResourcesList: List<RelatedResource>) {
  /** A cited resource. */
  class RelatedResource(val url: String)
}
