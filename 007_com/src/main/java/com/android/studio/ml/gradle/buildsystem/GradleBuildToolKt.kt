package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.google.common.annotations.VisibleForTesting

// Prefixes and suffixes of build status messages.
private const val BUILD_FINISHED_PREFIX = "Build finished"
private const val BUILD_FAILURE_PREFIX = "Build Failed"
private const val BUILD_SUCCESSFUL_SUFFIX = "successfully"
private const val BUILD_ERROR_SUFFIX = "with errors"

// Maximum number of raw console lines to keep before truncating.
internal const val MAX_CONSOLE_LINES = 1000

/**
 * Formats the given instance of [BuildEvent.Error] into a string suitable to be consumed by LLM.
 */
internal fun formatErrorForLlm(evt: BuildEvent.Error) = buildString {
  val startLine = evt.filePosition.getStartLine();
  val endLine = evt.filePosition.getEndLine();

  val line = if (endLine > startLine) {
              "at lines ${startLine}-${endLine}"
             } else {
              "at line $startLine"
             }
  append("In ${evt.path}, $line:\n")
  append("${evt.severity.name}: ${evt.message}\n")
}

/**
 * Formats the given instance of [BuildEvent.Error] into a string suitable to be shown in the console.
 */
internal fun formatErrorForConsole(evt: BuildEvent.Error) = buildString {
  append("At ${evt.path}:${evt.filePosition.getStartLine()}")
  // Adds the range end only for multi-line errors, giving "At path:12-15," or "At path:12,".
  if (evt.filePosition.getEndLine() > evt.filePosition.getStartLine()) {
    append("-${evt.filePosition.getEndLine()}")
  }

  append(",\n")
  append("${evt.severity.name}: ${evt.message}\n")
}

/**
 * Replace the last line of this StringBuilder with the provided replacement string.
 */
@VisibleForTesting
fun StringBuilder.replaceLastLineWith(replacement: String) {
  // A trailing newline leaves an empty last line, so the replacement is appended: "a\n" becomes
  // "a\nc".
  val lastLineStartIndex = this.lastIndexOf("\n")

  if (lastLineStartIndex >= 0) {
    this.replace(lastLineStartIndex + 1, this.length, replacement)
  } else {
    // With no newline the whole builder is one line and is fully replaced.
    this.replace(0, this.length, replacement)
  }
}
