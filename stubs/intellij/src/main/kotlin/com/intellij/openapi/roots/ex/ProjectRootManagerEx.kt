// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ex.ProjectRootManagerEx: runs a change of the
// project's roots.
package com.intellij.openapi.roots.ex

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ProjectRootManager

@Service(Service.Level.PROJECT)
class ProjectRootManagerEx(project: Project) : ProjectRootManager(project) {
  /** Runs [changes]; this host keeps no index to rescan. */
  fun makeRootsChange(changes: Runnable, rescanningInfo: RootsChangeRescanningInfo) {
    changes.run()
  }

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): ProjectRootManagerEx = project.getService(ProjectRootManagerEx::class.java)
  }
}
