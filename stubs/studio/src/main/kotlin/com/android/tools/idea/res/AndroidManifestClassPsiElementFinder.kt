// Stand-in for the IDE's com.android.tools.idea.res.AndroidManifestClassPsiElementFinder: finds the Manifest classes
// of a project's modules (this host builds no light classes).
package com.android.tools.idea.res

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.search.GlobalSearchScope

class AndroidManifestClassPsiElementFinder private constructor(val project: Project) : PsiElementFinder() {
  override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null

  override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> = PsiClass.EMPTY_ARRAY

  companion object {
    @JvmStatic fun getInstance(project: Project): AndroidManifestClassPsiElementFinder = AndroidManifestClassPsiElementFinder(project)
  }
}
