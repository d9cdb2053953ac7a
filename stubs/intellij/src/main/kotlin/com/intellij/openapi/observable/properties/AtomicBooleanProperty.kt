// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.AtomicBooleanProperty: a boolean
// that tells its listeners when it is set to another value.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class AtomicBooleanProperty(initial: Boolean) : ObservableMutableProperty<Boolean> {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value.get()

  override fun set(value: Boolean) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  /** Sets [update] when the value is [expect]; true when it did. */
  fun compareAndSet(expect: Boolean, update: Boolean): Boolean =
    value.compareAndSet(expect, update).also { if (it && expect != update) listeners.forEach { listener -> listener(update) } }

  override fun afterChange(listener: (Boolean) -> Unit) {
    listeners += listener
  }

  /** As [afterChange], until [parentDisposable] is disposed. */
  fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
    listeners += listener
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners -= listener }
  }
}
