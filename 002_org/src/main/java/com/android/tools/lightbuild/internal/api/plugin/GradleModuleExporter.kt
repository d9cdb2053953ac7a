package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import java.io.File

/**
 * The caller picks the destination file; implementations write the project's module there.
 */
interface GradleModuleExporter {
  /** Export the module represented by [project] to [file]. */
  fun export(project: Project, file: File)
}
