// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.name.FqName: a dotted qualified name (a package or class).
package org.jetbrains.kotlin.name

data class FqName(private val fqName: String) {
  fun asString(): String = fqName

  override fun toString() = fqName
}
