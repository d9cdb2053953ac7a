// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckBoxListListener: told when an item of a CheckBoxList is ticked or cleared.
package com.intellij.ui

fun interface CheckBoxListListener {
  fun checkBoxSelectionChanged(index: Int, value: Boolean)
}
