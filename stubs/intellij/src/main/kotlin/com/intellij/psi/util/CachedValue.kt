// Stand-in for the IntelliJ Platform's com.intellij.psi.util.CachedValue: a value computed again when one of its
// dependencies changed.
package com.intellij.psi.util

interface CachedValue<T> {
  val value: T

  fun hasUpToDateValue(): Boolean
}
