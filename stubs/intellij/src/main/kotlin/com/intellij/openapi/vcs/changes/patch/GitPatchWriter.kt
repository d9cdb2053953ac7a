// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.patch.GitPatchWriter: Git's extended header of
// a file's patch.
package com.intellij.openapi.vcs.changes.patch

import com.intellij.openapi.diff.impl.patch.FilePatch
import java.io.Writer
import java.nio.file.Path

object GitPatchWriter {
  /** "diff --git a/<before> b/<after>", then "new file mode" or "deleted file mode" for an added or deleted file. */
  @JvmStatic
  fun writeGitHeader(writer: Writer, basePath: Path?, patch: FilePatch, lineSeparator: String) {
    val name = patch.afterName ?: patch.beforeName
    writer.write("diff --git a/${patch.beforeName ?: name} b/${patch.afterName ?: name}$lineSeparator")
    if (patch.isNewFile) writer.write("new file mode 100644$lineSeparator")
    if (patch.isDeletedFile) writer.write("deleted file mode 100644$lineSeparator")
  }
}
