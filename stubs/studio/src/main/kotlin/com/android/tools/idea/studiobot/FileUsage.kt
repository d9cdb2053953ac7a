// Stand-in for the IDE's LLM API FileUsage: the local files an answer was made from.
package com.android.tools.idea.studiobot

data class FileUsage(val files: Set<LocalFile> = emptySet()) {
  /** The files that went into the answer, in order. */
  val includedFiles: List<LocalFile> get() = files.toList()
}
