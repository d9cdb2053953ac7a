/*
 * Holds the attach dialog's process filter text as an observable graph property and persists it to
 * a PropertiesComponent under a fixed key; load copies the stored value in, treating a missing one
 * as empty, and save writes the current value back.
 */
package com.android.tools.altlang.attach

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph

/**
 * Model for the process filter text.
 */
internal class FilterModel(propertyGraph: PropertyGraph) {
  fun load(properties: PropertiesComponent) {
    val debuggableProcessFilter = properties.getValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY) ?: ""

    // setIfDifferent leaves the property untouched when the stored value equals the current one.
    @Suppress("UnstableApiUsage")
    filterText.setIfDifferent(debuggableProcessFilter)
  }

  fun save(properties: PropertiesComponent) {
    properties.setValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY, filterText.get())
  }

  val filterText: GraphProperty<String> = propertyGraph.property("")

  companion object {
    private const val DEBUGGABLE_PROCESS_FILTER_PROPERTY = "asfp.attach.filter"

    // Accepts any defined, non-control character except '/'.
    fun isValidProcessFilterCharacter(c: Char): Boolean {
      if (!Character.isDefined(c)) {
        return false
      }

      if (Character.isISOControl(c)) {
        return false
      }

      if (c == '/') {
        // we use the fwd slash as separator for pid & process name
        return false
      }

      return true
    }
  }
}
