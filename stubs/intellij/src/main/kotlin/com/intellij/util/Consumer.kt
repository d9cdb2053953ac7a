// Stand-in for the IntelliJ Platform's com.intellij.util.Consumer.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
