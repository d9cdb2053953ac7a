// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtScript: the code of a `.kts` file.
package org.jetbrains.kotlin.psi

interface KtScript : KtDeclaration {
  val blockExpression: KtBlockExpression
}
