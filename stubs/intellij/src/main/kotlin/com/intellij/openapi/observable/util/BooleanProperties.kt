// Stand-in for the IntelliJ Platform's boolean operations on observable properties (com.intellij.openapi.observable.util):
// a property that follows the others' values.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty
import java.util.concurrent.CopyOnWriteArrayList

/** True while both this and [other] are. */
infix fun ObservableProperty<Boolean>.and(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  DerivedBoolean(listOf(this, other)) { get() && other.get() }

/** True while this is false. */
operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = DerivedBoolean(listOf(this)) { !get() }

private class DerivedBoolean(sources: List<ObservableProperty<Boolean>>, private val compute: () -> Boolean) : ObservableProperty<Boolean> {
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
  private var last = compute()

  init {
    sources.forEach { source ->
      source.afterChange {
        val now = compute()
        if (now != last) {
          last = now
          listeners.forEach { it(now) }
        }
      }
    }
  }

  override fun get(): Boolean = compute()

  override fun afterChange(listener: (Boolean) -> Unit) {
    listeners += listener
  }
}
