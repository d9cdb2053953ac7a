// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.ProjectView: the project tree, refreshed on request.
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project

class ProjectView private constructor(val project: Project) {
  /** How many times the tree was asked to refresh. */
  @Volatile
  var refreshCount: Int = 0
    private set

  fun refresh() {
    refreshCount++
  }

  /** The file last asked to be selected in the tree. */
  @Volatile
  var selectedFile: com.intellij.openapi.vfs.VirtualFile? = null
    private set

  fun select(element: Any?, file: com.intellij.openapi.vfs.VirtualFile, requestFocus: Boolean) {
    selectedFile = file
  }

  companion object {
    private val instances = java.util.WeakHashMap<Project, ProjectView>()

    @JvmStatic
    fun getInstance(project: Project): ProjectView = synchronized(instances) { instances.getOrPut(project) { ProjectView(project) } }
  }
}
