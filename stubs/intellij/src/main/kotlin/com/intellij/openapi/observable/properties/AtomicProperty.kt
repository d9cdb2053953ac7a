// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.AtomicProperty: a value that tells its
// listeners when it is set to another value.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(value: T) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) {
    listeners += listener
  }
}
