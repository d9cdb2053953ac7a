// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaPsiFacade: finds classes by name in a scope. This host
// builds no Java PSI, so no class is found.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

class JavaPsiFacade private constructor(val project: Project) {
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
