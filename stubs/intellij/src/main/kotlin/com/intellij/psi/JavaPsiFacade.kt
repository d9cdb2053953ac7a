// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaPsiFacade: finds classes by name in a scope, through the
// project's `java.elementFinder`s (this host builds no Java PSI of its own).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

class JavaPsiFacade private constructor(val project: Project) {
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? =
    PsiElementFinder.EP.getExtensions(project).firstNotNullOfOrNull { it.findClass(qualifiedName, scope) }

  /** Every class named [qualifiedName] in [scope] that the finders give. */
  fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> =
    PsiElementFinder.EP.getExtensions(project).flatMap { it.findClasses(qualifiedName, scope).asList() }.distinct().toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
