/*
 * Wraps a multi-select filter as a callback that passes each chosen set to select.
 */
package com.android.tools.idea.play.findings.ui

private class FindingsTabDropDownSelect(private val multiSelect: FindingsFilter.MultiSelect) : (Set<Any>) -> Unit {

  override fun invoke(selection: Set<Any>) = multiSelect.select(selection)

}
