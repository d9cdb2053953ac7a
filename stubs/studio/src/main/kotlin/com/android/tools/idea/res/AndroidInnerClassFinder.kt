// Stand-in for the IDE's com.android.tools.idea.res.AndroidInnerClassFinder: finds the inner classes of R classes
// (this host builds no R classes, so it finds none).
package com.android.tools.idea.res

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.search.GlobalSearchScope

object AndroidInnerClassFinder : PsiElementFinder() {
  override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = null

  override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> = PsiClass.EMPTY_ARRAY
}
