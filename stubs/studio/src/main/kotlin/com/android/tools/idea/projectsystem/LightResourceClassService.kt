// Stand-in for the IDE's com.android.tools.idea.projectsystem.LightResourceClassService: the in-memory R classes of a
// project's modules (this host builds none).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiPackage
import com.intellij.psi.search.GlobalSearchScope

interface LightResourceClassService {
  fun getLightRClasses(qualifiedName: String, scope: GlobalSearchScope): Collection<PsiClass> = emptyList()

  fun getLightRClassesAccessibleFromModule(module: Module): Collection<PsiClass> = emptyList()

  fun getLightRClassesDefinedByModule(module: Module): Collection<PsiClass> = emptyList()

  fun getLightRClassesContainingModuleResources(module: Module): Collection<PsiClass> = emptyList()

  fun findRClassPackage(qualifiedName: String): PsiPackage? = null

  fun getAllLightRClasses(): Collection<PsiClass> = emptyList()
}
