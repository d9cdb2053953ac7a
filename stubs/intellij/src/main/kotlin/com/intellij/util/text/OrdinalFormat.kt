// Stand-in for the IntelliJ Platform's com.intellij.util.text.OrdinalFormat: English ordinals (1st, 2nd, 3rd, 11th ...).
package com.intellij.util.text

object OrdinalFormat {
  @JvmStatic
  fun formatEnglish(n: Long): String {
    val suffix = if (n % 100 in 11..13) "th" else when (n % 10) { 1L -> "st"; 2L -> "nd"; 3L -> "rd"; else -> "th" }
    return "$n$suffix"
  }
}
