// Stand-in for the IntelliJ Platform's com.intellij.diff.util.Side: the left or right side of a two-sided diff.
package com.intellij.diff.util

enum class Side {
  LEFT,
  RIGHT;

  /** [list]'s element of this side: the first for the left, the second for the right. */
  fun <T> select(list: List<T>): T = list[ordinal]

  fun <T> select(left: T, right: T): T = if (this == LEFT) left else right

  fun other(): Side = if (this == LEFT) RIGHT else LEFT
}
