// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.name.ClassId: a class's package and its class names, e.g.
// "kotlin/collections/Map.Entry".
package org.jetbrains.kotlin.name

data class ClassId(val packageFqName: FqName, val relativeClassName: FqName) {
  /** The package with '/' and the nested classes with '.'. */
  fun asString(): String =
    if (packageFqName.asString().isEmpty()) relativeClassName.asString()
    else packageFqName.asString().replace('.', '/') + "/" + relativeClassName.asString()

  fun asFqNameString(): String =
    if (packageFqName.asString().isEmpty()) relativeClassName.asString() else packageFqName.asString() + "." + relativeClassName.asString()
}
