// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.Formats: human-readable durations.
package com.intellij.openapi.util.text

object Formats {
  /** [millis] as "1 h 2 m 3 s", "4 s 500 ms" or "20 ms" (the two largest units), parts joined by [unitSeparator]. */
  @JvmStatic
  fun formatDuration(millis: Long, unitSeparator: String = " "): String {
    val units = listOf("d" to 86_400_000L, "h" to 3_600_000L, "m" to 60_000L, "s" to 1000L, "ms" to 1L)
    var rest = millis
    val parts = mutableListOf<String>()
    for ((name, size) in units) {
      val n = rest / size
      rest %= size
      if (n > 0 || (parts.isNotEmpty())) parts += "$n$unitSeparator$name"
      if (parts.size == 2) break
    }
    return parts.filterNot { it.startsWith("0$unitSeparator") }.ifEmpty { listOf("0${unitSeparator}ms") }.joinToString(" ")
  }
}
