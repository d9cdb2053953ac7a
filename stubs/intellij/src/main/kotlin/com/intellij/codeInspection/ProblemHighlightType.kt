// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.ProblemHighlightType: how a problem is shown.
package com.intellij.codeInspection

enum class ProblemHighlightType {
  GENERIC_ERROR,
  INFORMATION,
}
