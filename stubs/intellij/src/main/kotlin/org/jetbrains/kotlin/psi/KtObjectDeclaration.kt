// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtObjectDeclaration: an `object` (or companion object).
package org.jetbrains.kotlin.psi

interface KtObjectDeclaration : KtClassOrObject {
  fun isCompanion(): Boolean
}
