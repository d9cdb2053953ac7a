// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtProperty: a `val` or `var` (this host's parser makes
// none).
package org.jetbrains.kotlin.psi

interface KtProperty : KtDeclaration {
  val isTopLevel: Boolean

  /** Declared in a class or object body. */
  val isMember: Boolean
}
