// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject: the class or object
// whose body holds a declaration.
package org.jetbrains.kotlin.psi.psiUtil

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

val KtDeclaration.containingClassOrObject: KtClassOrObject?
  get() = parent as? KtClassOrObject
