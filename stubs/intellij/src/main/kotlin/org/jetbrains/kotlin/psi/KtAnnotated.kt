// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtAnnotated: an element that can carry annotations.
package org.jetbrains.kotlin.psi

interface KtAnnotated : KtElement {
  val annotationEntries: List<KtAnnotationEntry>
}
