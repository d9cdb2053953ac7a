package com.android.tools.asfp.debug.attach

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.ObservableProperty

/**
 * Set the value of this GraphProperty only when the incoming value is different from the current.
 */
fun <T> GraphProperty<T>.setIfDifferent(value: T) {
  val prior = get()
  // Equal values skip set, so no listeners fire; this is what stops update loops.
  if (value != prior) {
    set(value)
  }
}

/**
 * Defer updating the value of this [GraphProperty] until any one of its [dependencies] change.
 */
fun <T> GraphProperty<T>.dependsUpon(
  dependencies: Array<ObservableProperty<*>>,
  update: () -> T
) {

  // Only a direct self-dependency is detected; cycles through other properties are not.
  if (dependencies.contains(this)) {
    error("recursive dependency")
  }

  dependencies.forEach {
    // Nothing is computed at registration. The value changes only after some dependency first
    // changes.
    it.afterChange {
      setIfDifferent(update())
    }
  }
}
