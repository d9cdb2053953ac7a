/*
 * Holds a process filter string as an observable GraphProperty. load restores it from a
 * PropertiesComponent and save writes it back, both under one shared key.
 */
package com.android.tools.asfp.debug.attach

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph

class FilterModel(propertyGraph: PropertyGraph) {
  val filterText: GraphProperty<String> = propertyGraph.property("")

  companion object {
    private const val DEBUGGABLE_PROCESS_FILTER_PROPERTY = "asfp.attach.filter"

    // Rejects undefined characters, ISO control characters and '/', and accepts everything else,
    // including spaces. For example, 'a' passes and '\n' fails.
    fun isValidProcessFilterCharacter(c: Char): Boolean {
      if (!c.isDefined()) {
        return false
      } else if (c.isISOControl()) {
        return false
      } else if (c == '/') {
        return false
      }
      return true
    }
  }

  fun load(properties: PropertiesComponent) {
    // A missing key yields an empty filter.
    val value = properties.getValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY) ?: ""

    filterText.setIfDifferent(value)
  }

  fun save(properties: PropertiesComponent) {
    properties.setValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY, filterText.get())
  }
}
