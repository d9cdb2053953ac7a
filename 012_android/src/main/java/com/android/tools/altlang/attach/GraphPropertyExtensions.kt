package com.android.tools.altlang.attach

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.ObservableProperty

/**
 * Sets the [GraphProperty] to a new [value] iff the new value is different.
 */
internal infix fun <T> GraphProperty<T>.setIfDifferent(value: T) {
  val prior = get()
  // Compared with equals; skipping equal values avoids needless change notifications.
  if (value != prior) {
    set(value)
  }
}

/**
 * Sets the [GraphProperty] to a new value, computed via [update], whenever any of
 * the [dependencies] are changed.
 *
 * As the name implies, it adds a dependency from the collection of observed
 * [dependencies] to the `this` [GraphProperty].
 */
internal fun <T> GraphProperty<T>.dependsUpon(dependencies: Array<ObservableProperty<*>>, update: () -> T) {
  // A self-dependency would recompute on its own change, so it throws IllegalStateException
  // instead.
  check(!dependencies.contains(this)) { "recursive dependency" }
  // Every change of any dependency recomputes the value.
  dependencies.forEach { it.afterChange { setIfDifferent(update()) } }
}

/** The static call form of [setIfDifferent], as the models call it. */
@JvmName("setPropertyIfDifferent")
internal fun <T> setIfDifferent(property: GraphProperty<T>, value: T) = property.setIfDifferent(value)

/** The static call form of [dependsUpon], as the models call it: [property] depends upon [dependencies]. */
@JvmName("propertyDependsUpon")
internal fun <T> dependsUpon(property: GraphProperty<T>, vararg dependencies: ObservableProperty<*>, update: () -> T) =
  property.dependsUpon(arrayOf(*dependencies), update)

/** [dependsUpon] with the dependencies listed, as the tab's models call it. */
@JvmName("dependsUponEach")
internal fun <T> GraphProperty<T>.dependsUpon(vararg dependencies: ObservableProperty<*>, update: () -> T) =
  dependsUpon(arrayOf(*dependencies), update)
