// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.LineFragmentImpl: a LineFragment's plain value.
package com.intellij.diff.fragments

data class LineFragmentImpl(
  override val startLine1: Int,
  override val endLine1: Int,
  override val startLine2: Int,
  override val endLine2: Int,
) : LineFragment
