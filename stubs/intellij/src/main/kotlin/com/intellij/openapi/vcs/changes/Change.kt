// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.Change: a file's change between two revisions
// (no before revision: added; no after revision: deleted).
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FileStatus

class Change @JvmOverloads constructor(
  val beforeRevision: ContentRevision?,
  val afterRevision: ContentRevision?,
  fileStatus: FileStatus? = null,
) {
  val fileStatus: FileStatus = fileStatus ?: when {
    beforeRevision == null -> FileStatus.ADDED
    afterRevision == null -> FileStatus.DELETED
    else -> FileStatus.MODIFIED
  }

  override fun toString() = "$fileStatus ${(afterRevision ?: beforeRevision)?.file}"
}
