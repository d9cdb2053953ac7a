// Stand-in for the IDE's com.android.tools.idea.res.AndroidResourceClassPsiElementFinder: finds the R classes that a
// light resource class service holds (this host's services hold none).
package com.android.tools.idea.res

import com.android.tools.idea.projectsystem.LightResourceClassService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.search.GlobalSearchScope

class AndroidResourceClassPsiElementFinder(val lightResourceClassService: LightResourceClassService) : PsiElementFinder() {
  override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null

  override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> = PsiClass.EMPTY_ARRAY
}
