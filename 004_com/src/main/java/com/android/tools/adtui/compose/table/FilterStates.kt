package com.android.tools.adtui.compose.table

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which values of [attribute] a set filter lets through: a value without an entry is let through. */
class SetFilterState<T, V : Any>(val attribute: RowAttribute<T, V>) {
  val selection: MutableMap<V, Boolean> = mutableStateMapOf()
}

/** The one value of [attribute] that a single-selection filter lets through. */
class SingleSelectionFilterState<T : Any, V : Any>(val attribute: RowAttribute<T, V>, initialSelection: V) {
  var selection: V by mutableStateOf(initialSelection)
}
