// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightInfo: one problem highlighted in a file.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

class HighlightInfo(val description: String, val severity: HighlightSeverity, val startOffset: Int, val endOffset: Int)
