// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.GraphProperty: a property of a
// PropertyGraph; setting it tells its listeners.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

class GraphProperty<T> internal constructor(initial: T) : ObservableMutableProperty<T> {
  @Volatile private var value: T = initial
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value

  override fun set(value: T) {
    this.value = value
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners += listener
  }
}
