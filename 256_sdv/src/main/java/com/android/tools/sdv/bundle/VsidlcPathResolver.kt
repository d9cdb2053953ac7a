/*
 * Locates an executable vsidlc for a project, preferring the build tree's host binary directory
 * and falling back to a PATH search; null means neither place had an executable regular file.
 */
package com.android.tools.sdv.bundle

import com.android.tools.asfp.project.getAndroidBuildTop
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

object VsidlcPathResolver {
  fun findVsidlc(project: Project): Path? {
    // Failures while resolving the build tree fall through to the PATH lookup.
    runCatching {
      val buildTop = getAndroidBuildTop(project)
      // Only the linux-x86 host output directory is checked.
      val candidate = Path.of(buildTop, "out", "host", "linux-x86", "bin", "vsidlc")
      if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
        return candidate
      }
    }
    PathEnvironmentVariableUtil.findInPath("vsidlc")
      ?.toPath()
      ?.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }
      ?.let { return it }
    return null
  }
}
