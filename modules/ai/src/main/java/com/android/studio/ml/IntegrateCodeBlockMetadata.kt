package com.android.studio.ml

/** What integrating a code block of an answer into the project changes. */
sealed interface IntegrateCodeBlockMetadata {
  /** The whole new text of each changed file; [index] is the code block the change came from. */
  data class FileChanges(val fileChanges: List<FileChange>) : IntegrateCodeBlockMetadata

  data class FileChange(val filePath: String, val newText: String, val index: Int)
}
