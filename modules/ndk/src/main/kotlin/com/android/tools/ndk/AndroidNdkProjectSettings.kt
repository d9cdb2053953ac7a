package com.android.tools.ndk

import com.intellij.openapi.project.Project

/** The project's NDK options. */
class AndroidNdkProjectSettings {
  /** Show C/C++ files in the project view that no CMake build names. */
  var showFilesUnknownToCMake: Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): AndroidNdkProjectSettings = project.getService(AndroidNdkProjectSettings::class.java)
  }
}
