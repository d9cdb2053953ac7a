// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder predicates on cells: a toggle button's selection.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selected as buttonSelected
import javax.swing.AbstractButton

/** Holds while the cell's button is selected. */
val Cell<AbstractButton>.selected: ComponentPredicate
  get() = component.buttonSelected
