// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ProjectScope: the project's scopes, as its
// ProjectScopeBuilder builds them.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

object ProjectScope {
  @JvmStatic
  fun getContentScope(project: Project): GlobalSearchScope = ProjectScopeBuilder.getInstance(project).buildContentScope()
}
