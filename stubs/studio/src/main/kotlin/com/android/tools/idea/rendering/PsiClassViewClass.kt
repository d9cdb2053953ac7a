// Stand-in for the IDE's com.android.tools.idea.rendering.PsiClassViewClass: a view class found as PSI.
package com.android.tools.idea.rendering

import com.android.tools.module.ViewClass
import com.intellij.psi.PsiClass

class PsiClassViewClass(val psiClass: PsiClass) : ViewClass {
  override val qualifiedName: String? get() = psiClass.qualifiedName
}
