// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfoType: the kind of a highlight,
// by its severity.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

class HighlightInfoType private constructor(val severity: HighlightSeverity) {
  companion object {
    @JvmField val WARNING = HighlightInfoType(HighlightSeverity.WARNING)
  }
}
