// Stand-in for the IntelliJ Platform's com.intellij.ui.JBIntSpinner: a spinner of whole numbers in a range.
package com.intellij.ui

import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

class JBIntSpinner(value: Int, min: Int, max: Int, step: Int) : JSpinner(SpinnerNumberModel(value, min, max, step)) {
  var number: Int
    get() = value as Int
    set(v) { value = v }
}
