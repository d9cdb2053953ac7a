/*
 * Supplies a project-level light R class service that answers every lookup with an empty
 * collection or null, so callers asking it for R classes or R packages get nothing back. Instances
 * come from the project's service container.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.idea.projectsystem.LightResourceClassService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiPackage
import com.intellij.psi.search.GlobalSearchScope
import kotlin.jvm.JvmStatic

/** Light R class service that never provides any R classes or packages. */
@Service(Service.Level.PROJECT)
class NoOpLightResourceClassService(private val project: Project) : LightResourceClassService {

  /**
   * Whatever name, scope or module is passed, the result is empty, and no PSI class is created or
   * cached.
   */
  override fun getLightRClasses(qualifiedName: String, scope: GlobalSearchScope): Collection<PsiClass> = emptyList()

  override fun getLightRClassesAccessibleFromModule(module: Module): Collection<PsiClass> = emptyList()

  override fun getLightRClassesDefinedByModule(module: Module): Collection<PsiClass> = emptyList()

  override fun getLightRClassesContainingModuleResources(module: Module): Collection<PsiClass> = emptyList()

  /**
   * Returning null means that no qualified name is reported as an R class package.
   */
  override fun findRClassPackage(qualifiedName: String): PsiPackage? = null

  override fun getAllLightRClasses(): Collection<PsiClass> = emptyList()

  companion object {
    // @JvmStatic lets Java callers write NoOpLightResourceClassService.getInstance(project), and
    // the service container returns the instance kept for that project.
    @JvmStatic
    fun getInstance(project: Project): NoOpLightResourceClassService = project.service<NoOpLightResourceClassService>()
  }
}
