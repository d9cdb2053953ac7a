// Stand-in for the Kotlin compiler utilities' org.jetbrains.kotlin.utils.addIfNotNull.
package org.jetbrains.kotlin.utils

fun <T : Any> MutableCollection<T>.addIfNotNull(t: T?) {
  if (t != null) add(t)
}
