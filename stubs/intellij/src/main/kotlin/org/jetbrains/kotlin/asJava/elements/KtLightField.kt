// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava.elements.KtLightField: the Java view of a Kotlin
// property's backing field (this host builds none).
package org.jetbrains.kotlin.asJava.elements

import com.intellij.psi.PsiField
import org.jetbrains.kotlin.psi.KtDeclaration

interface KtLightField : PsiField {
  val kotlinOrigin: KtDeclaration?
}
