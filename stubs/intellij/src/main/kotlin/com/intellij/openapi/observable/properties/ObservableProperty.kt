// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.ObservableProperty: a value whose
// changes can be listened to.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T

  /** Calls [listener] with the new value after each change. */
  fun afterChange(listener: (T) -> Unit)
}
