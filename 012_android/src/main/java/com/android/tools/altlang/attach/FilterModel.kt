/*
 * Keeps the process filter text as an observable property and stores it in, or restores it from,
 * PropertiesComponent. It also decides which forwarded characters may join the filter.
 */
package com.android.tools.altlang.attach

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph

class FilterModel(propertyGraph: PropertyGraph) {
  val filterText = propertyGraph.property("")

  fun load(properties: PropertiesComponent) {
    // A missing stored value becomes an empty filter. setIfDifferent avoids firing change
    // listeners when the text already matches.
    val value = AttachPersistenceKeys.FILTER.getValue(properties) ?: ""
    filterText.setIfDifferent(value)
  }

  fun save(properties: PropertiesComponent) {
    AttachPersistenceKeys.FILTER.setValue(properties, filterText.get())
  }

  companion object {
    /**
     * For example, 'a' is accepted, '\n' is rejected as an ISO control character, and '/' is
     * rejected.
     */
    fun isValidProcessFilterCharacter(c: Char): Boolean {
      // Undefined and control characters are not accepted.
      if (!c.isDefined()) {
        return false
      }

      if (c.isISOControl()) {
        return false
      }

      // '/' is not accepted as a filter character.
      if (c == '/') {
        return false
      }

      return true
    }
  }
}
