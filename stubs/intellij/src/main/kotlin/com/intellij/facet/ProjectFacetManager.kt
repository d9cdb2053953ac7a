// Stand-in for the IntelliJ Platform's com.intellij.facet.ProjectFacetManager: a project's facets of one kind.
package com.intellij.facet

import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectFacetManager(private val project: Project) {
  /**
   * Gives at most one facet per module. The platform returns every facet of that kind in each
   * module.
   */
  fun <F : Facet<*>> getFacets(typeId: FacetTypeId<F>): List<F> =
    ModuleManager.getInstance(project).modules.mapNotNull { FacetManager.getInstance(it).getFacetByType(typeId) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFacetManager = project.getService(ProjectFacetManager::class.java)
  }
}
