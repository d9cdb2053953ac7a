// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ThrowableComputable: a computation that may throw E.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}
