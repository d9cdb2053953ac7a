// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.PropertyGraph: makes the properties
// of one model.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)

  /** After [parent] changes, [child] takes the value [update] gives. */
  fun <T> dependsOn(child: ObservableMutableProperty<T>, parent: ObservableProperty<*>, update: () -> T) =
    parent.afterChange { child.set(update()) }
}
