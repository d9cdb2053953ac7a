// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.RowsRange: rows added together (by indent), shown
// or hidden together.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate

class RowsRange internal constructor(private val rows: List<Row>) {
  fun visibleIf(predicate: ComponentPredicate): RowsRange = apply { rows.forEach { it.visibleIf(predicate) } }

  fun enabledIf(predicate: ComponentPredicate): RowsRange = apply { rows.forEach { it.enabledIf(predicate) } }

  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): RowsRange =
    apply { rows.forEach { it.visibleIf(property) } }

  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): RowsRange =
    apply { rows.forEach { it.enabledIf(property) } }
}
