// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.PropertyGraph: makes the properties
// of one model.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)
}
