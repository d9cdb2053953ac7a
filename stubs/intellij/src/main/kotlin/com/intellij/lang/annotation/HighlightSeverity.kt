// Stand-in for the IntelliJ Platform's com.intellij.lang.annotation.HighlightSeverity.
package com.intellij.lang.annotation

/**
 * No equals here, so only the same object is equal; IntelliJ compares names.
 */
class HighlightSeverity(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)

  override fun toString(): String = name

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val INFO = HighlightSeverity("INFO", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val GENERIC_SERVER_ERROR_OR_WARNING = HighlightSeverity("SERVER PROBLEM", 350)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
