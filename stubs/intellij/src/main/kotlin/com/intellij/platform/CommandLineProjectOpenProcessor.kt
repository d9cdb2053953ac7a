// Stand-in for the IntelliJ Platform's com.intellij.platform.CommandLineProjectOpenProcessor: a project open processor
// that can open a file given on the command line, in a project of its own choosing; the launcher asks the registered
// ones (extension point com.intellij.projectOpenProcessor) before opening the file's folder.
package com.intellij.platform

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import java.nio.file.Path

interface CommandLineProjectOpenProcessor {
  /** The project that [file] was opened in, or null when this processor does not open it. */
  suspend fun openProjectAndFile(file: Path, tempProject: Boolean, options: OpenProjectTask): Project?
}
