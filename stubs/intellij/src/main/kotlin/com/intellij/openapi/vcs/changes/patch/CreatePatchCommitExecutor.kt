// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.patch.CreatePatchCommitExecutor: its patch
// builder, which makes a file patch of each change.
package com.intellij.openapi.vcs.changes.patch

import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.TextFilePatch
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import java.nio.file.Path

class CreatePatchCommitExecutor {
  class DefaultPatchBuilder(private val project: Project) {
    /**
     * One patch per change, its paths relative to [basePath]: a binary one when either side is binary, else a text one
     * (sides swapped with [reversePatch]).
     */
    fun buildPatches(basePath: Path, changes: Collection<Change>, reversePatch: Boolean, honorExcludedFromCommit: Boolean): List<FilePatch> =
      changes.map { change ->
        val before = if (reversePatch) change.afterRevision else change.beforeRevision
        val after = if (reversePatch) change.beforeRevision else change.afterRevision
        val patch = if (IdeaTextPatchBuilder.isBinaryRevision(before) || IdeaTextPatchBuilder.isBinaryRevision(after)) {
          BinaryFilePatch((before as? ByteBackedContentRevision)?.contentAsBytes, (after as? ByteBackedContentRevision)?.contentAsBytes)
        }
        else {
          TextFilePatch(before?.content, after?.content)
        }
        patch.apply {
          beforeName = before?.let { relative(basePath, it) }
          afterName = after?.let { relative(basePath, it) }
          beforeVersionId = before?.let { "revision ${it.revisionNumber}" }
          afterVersionId = after?.let { "revision ${it.revisionNumber}" }
        }
      }

    private fun relative(basePath: Path, revision: ContentRevision) =
      basePath.relativize(revision.file.ioFile.toPath().toAbsolutePath()).toString().replace('\\', '/')
  }
}
