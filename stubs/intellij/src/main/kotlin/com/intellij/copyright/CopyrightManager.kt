// Stand-in for the IntelliJ Platform's com.intellij.copyright.CopyrightManager: the project's default copyright.
package com.intellij.copyright

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.maddyhome.idea.copyright.CopyrightProfile

@Service(Service.Level.PROJECT)
class CopyrightManager(val project: Project) {
  /**
   * Kept in memory only in this stub; IntelliJ saves it with the project.
   */
  @Volatile private var defaultCopyright: CopyrightProfile? = null

  fun getDefaultCopyright(): CopyrightProfile? = defaultCopyright

  fun setDefaultCopyright(profile: CopyrightProfile?) {
    defaultCopyright = profile
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): CopyrightManager = project.getService(CopyrightManager::class.java)
  }
}
