// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.patch.PatchWriter: where a patch's paths start.
package com.intellij.openapi.vcs.changes.patch

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import java.nio.file.Path

object PatchWriter {
  /** The project's folder (its Git root here), which the patch's paths are relative to. */
  @JvmStatic
  fun calculateBaseDirForWritingPatch(project: Project, changes: Collection<Change>): Path = Path.of(project.basePath!!)
}
