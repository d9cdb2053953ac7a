// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ProjectScopeBuilder: the project service that builds
// its project and content scopes (a plug-in may register its own in place of [ProjectScopeBuilderImpl]).
package com.intellij.psi.search

import com.intellij.openapi.project.Project

abstract class ProjectScopeBuilder {
  abstract fun buildProjectScope(): GlobalSearchScope

  abstract fun buildContentScope(): GlobalSearchScope

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectScopeBuilder =
      runCatching { project.getService(ProjectScopeBuilder::class.java) }.getOrNull() ?: ProjectScopeBuilderImpl(project)
  }
}
