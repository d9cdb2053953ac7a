// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.name.FqName: a dotted qualified name (a package or class).
package org.jetbrains.kotlin.name

data class FqName(private val fqName: String) {
  fun asString(): String = fqName

  /** The name without its last segment (the root for a one-segment name). */
  fun parent(): FqName = FqName(fqName.substringBeforeLast('.', ""))

  /** Whether [other]'s segments begin this name's (`a.b` starts `a.b.C`, not `a.bc`). */
  fun startsWith(other: FqName): Boolean =
    other.fqName.isEmpty() || fqName == other.fqName || fqName.startsWith(other.fqName + ".")

  override fun toString() = fqName
}
