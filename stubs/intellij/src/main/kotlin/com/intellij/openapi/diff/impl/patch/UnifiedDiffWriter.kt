// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter: writes the text patches
// as a unified diff (the hunks computed by java-diff-utils); binary patches are left to their caller.
package com.intellij.openapi.diff.impl.patch

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.CommitContext
import java.io.Writer
import java.nio.file.Path

object UnifiedDiffWriter {
  /** Each text patch as "--- a/<path>", "+++ b/<path>" (with the version ids, if any) and its hunks, 3 lines of context. */
  @JvmStatic
  fun write(project: Project?, basePath: Path?, patches: Collection<FilePatch>, writer: Writer, lineSeparator: String,
            commitContext: CommitContext?, callback: Any?) {
    for (patch in patches.filterIsInstance<TextFilePatch>()) {
      val before = lines(patch.beforeText)
      val after = lines(patch.afterText)
      val hunks = UnifiedDiffUtils.generateUnifiedDiff("", "", before, DiffUtils.diff(before, after), 3).drop(2)
      if (hunks.isEmpty()) continue
      writer.write(header("---", "a/", patch.beforeName, patch.beforeVersionId) + lineSeparator)
      writer.write(header("+++", "b/", patch.afterName, patch.afterVersionId) + lineSeparator)
      hunks.forEach { writer.write(it + lineSeparator) }
    }
  }

  private fun header(marker: String, prefix: String, name: String?, versionId: String?) =
    "$marker " + (name?.let { prefix + it } ?: "/dev/null") + (versionId?.let { "\t($it)" } ?: "")

  private fun lines(text: String?): List<String> =
    if (text.isNullOrEmpty()) emptyList() else text.replace("\r\n", "\n").removeSuffix("\n").split("\n")
}
