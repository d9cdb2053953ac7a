package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.LocalFile
import java.util.UUID

/** A new id for one exchange (a query and its answer) of a conversation. */
fun generateConversationId(): String = UUID.randomUUID().toString()

/** The line that stands for [citation] in a citations chunk's text. */
internal fun citationText(citation: Citation): String =
  when (citation) {
    is Citation.Web -> listOfNotNull(citation.url, citation.license?.let { "($it)" }).joinToString(" ")
    is Citation.RemoteRepository -> "${citation.repositoryUrl}/${citation.filePath}"
    is Citation.LocalFile -> citation.filePath
  }

/** The line that stands for an included file in a file-usage chunk's text. */
internal fun includedFileText(file: LocalFile): String = file.fullPath
