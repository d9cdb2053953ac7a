// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.ProblemHighlightType: how a problem is shown.
package com.intellij.codeInspection

enum class ProblemHighlightType {
  GENERIC_ERROR,
  ERROR,
  GENERIC_ERROR_OR_WARNING,
  WEAK_WARNING,
  LIKE_UNKNOWN_SYMBOL,
  INFORMATION,
}
