// Stand-in for the IntelliJ Platform's bindIntValue of com.intellij.ui.dsl.builder for spinners.
package com.intellij.ui.dsl.builder

import com.intellij.ui.JBIntSpinner

fun <T : JBIntSpinner> Cell<T>.bindIntValue(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bind({ component.number = getter() }, { setter(component.number) })
