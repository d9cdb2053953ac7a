// Stand-in for the IDE's LLM API FileUsage: the local files an answer was made from.
package com.android.tools.idea.studiobot

/** The files that went into an answer. */
data class FileUsage(val includedFiles: Set<LocalFile> = emptySet())
