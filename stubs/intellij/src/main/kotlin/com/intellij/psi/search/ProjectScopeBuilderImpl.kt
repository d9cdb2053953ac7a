// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ProjectScopeBuilderImpl: the project's scopes are the
// files under its folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import java.nio.file.Path

open class ProjectScopeBuilderImpl(@JvmField protected val myProject: Project) : ProjectScopeBuilder() {
  override fun buildProjectScope(): GlobalSearchScope =
    GlobalSearchScope(myProject.basePath?.let { Path.of(it).toAbsolutePath().normalize() })

  override fun buildContentScope(): GlobalSearchScope = buildProjectScope()
}
