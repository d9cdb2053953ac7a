// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.name.FqNameUnsafe: a dotted qualified name that may hold
// special names.
package org.jetbrains.kotlin.name

data class FqNameUnsafe(private val fqName: String) {
  fun asString(): String = fqName

  override fun toString() = fqName
}
