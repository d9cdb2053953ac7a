/*
 * Opens a Perfetto trace given on the command line as a temporary project. openProjectAndFile
 * accepts only regular files that PerfettoFileEditorProvider recognizes, hands them to
 * TempTraceProjects, and returns null for anything else.
 */
package com.android.tools.sherlock.common.system.editor

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.CommandLineProjectOpenProcessor
import com.intellij.projectImport.ProjectOpenProcessor
import java.nio.file.Path
import kotlin.io.path.isRegularFile

class PerfettoTraceProjectOpenProcessor : ProjectOpenProcessor(), CommandLineProjectOpenProcessor {
  override val name: String
    get() = "Perfetto Trace File"

  /**
   * Always false, so no file is claimed through this check.
   */
  override fun canOpenProject(file: VirtualFile) = false

  override suspend fun openProjectAndFile(
    file: Path,
    tempProject: Boolean,
    options: OpenProjectTask,
  ): Project? {
    if (
      file.isRegularFile() && PerfettoFileEditorProvider.isPerfettoFile(file)
    ) {
      return TempTraceProjects.open(file, options)
    }
    return null
  }
}
