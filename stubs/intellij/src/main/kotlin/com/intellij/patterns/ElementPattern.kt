// Stand-in for the IntelliJ Platform's com.intellij.patterns.ElementPattern: a condition on an element.
package com.intellij.patterns

interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}
