/*
 * Holds included and excluded directory lists. toString prints a heading, then each include with
 * "+" and each exclude with "-" on tab-indented lines.
 */
package com.android.tools.asfp.config

data class DirectoriesConfig(
  val include: List<String> = emptyList(),
  val exclude: List<String> = emptyList(),
) {
  override fun toString(): String = buildString {
    appendLine("Directories =")
    include.joinToString("\n") { "\t+ $it" }.let { if (it.isNotBlank()) appendLine(it) }
    exclude.joinToString("\n") { "\t- $it" }.let { if (it.isNotBlank()) append(it) }
  }
}
