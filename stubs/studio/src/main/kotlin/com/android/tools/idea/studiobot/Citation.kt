// Stand-in for the IDE's LLM API Citation: a source an answer quotes (a web page, a file of a remote repository, a
// local file) and what to do about it.
package com.android.tools.idea.studiobot

import com.intellij.openapi.util.TextRange

sealed class Citation {
  abstract val action: CitationAction
  abstract val range: TextRange?

  data class Web(
    override val action: CitationAction,
    val url: String? = null,
    override val range: TextRange? = null,
    val license: String? = null,
  ) : Citation()

  data class RemoteRepository(
    override val action: CitationAction,
    val filePath: String,
    val repositoryUrl: String,
    override val range: TextRange? = null,
  ) : Citation()

  data class LocalFile(
    override val action: CitationAction,
    val filePath: String,
    override val range: TextRange? = null,
  ) : Citation() {
    /** The path as the timeline shows it (this host names the file). */
    val relativePath: String get() = java.io.File(filePath).name
  }
}
