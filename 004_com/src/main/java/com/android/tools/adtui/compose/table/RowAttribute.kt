package com.android.tools.adtui.compose.table

/** A column of a table of [T]s: its [name], the value of each row, and the order of the values. */
interface RowAttribute<T, V> {
  val name: String
  val comparator: Comparator<V>

  fun value(t: T): V
}
