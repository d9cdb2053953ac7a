// Stand-in for the IntelliJ Platform's com.intellij.util.Processor.
package com.intellij.util

/** Handles one item; false stops the walk. */
fun interface Processor<T> {
  fun process(t: T): Boolean
}
