// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder: tells binary revisions
// from text ones.
package com.intellij.openapi.diff.impl.patch

import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.ContentRevision

object IdeaTextPatchBuilder {
  /** Whether the revision's bytes hold a NUL byte in their first 8000, as Git decides that a file is binary. */
  @JvmStatic
  fun isBinaryRevision(revision: ContentRevision?): Boolean {
    val bytes = (revision as? ByteBackedContentRevision)?.contentAsBytes ?: return false
    return (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }
  }
}
