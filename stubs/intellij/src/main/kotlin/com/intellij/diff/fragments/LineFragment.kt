// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.LineFragment: a changed range of lines, [start, end)
// on the left (1) and on the right (2).
package com.intellij.diff.fragments

interface LineFragment {
  val startLine1: Int
  val endLine1: Int
  val startLine2: Int
  val endLine2: Int
}
