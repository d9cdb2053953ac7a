// Stand-in for the IDE's LLM API EmbeddingRequest: a text to embed, as a document to retrieve or as a query.
package com.android.tools.idea.studiobot

sealed class EmbeddingRequest(val text: String) {
  /** A document (a file named [title]) that searches are to find. */
  class ForDocument(val title: String, text: String) : EmbeddingRequest(text)

  /** A query that looks for code. */
  class ForCodeRetrievalQuery(query: String) : EmbeddingRequest(query)
}
