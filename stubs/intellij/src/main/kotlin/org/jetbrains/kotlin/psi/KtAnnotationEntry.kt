// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtAnnotationEntry: one annotation, e.g. @JvmName("x").
package org.jetbrains.kotlin.psi

import org.jetbrains.kotlin.name.Name

interface KtAnnotationEntry : KtElement {
  /** The annotation's name as written, without its package. */
  val shortName: Name?

  val valueArguments: List<KtValueArgument>
}
