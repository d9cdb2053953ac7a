// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.LanguageLevelProjectExtension: the project's Java
// language level, or (by default) the one its SDK gives.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class LanguageLevelProjectExtension {
  var isDefault: Boolean = true

  /** Java-style setter (Kotlin callers of the platform's Java class use both forms). */
  @JvmName("setDefaultFlag")
  fun setDefault(value: Boolean) {
    isDefault = value
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LanguageLevelProjectExtension = project.service()
  }
}
