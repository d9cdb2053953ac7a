/*
 * Lists module names to include and exclude, printable as tab-indented + and - lines.
 */
package com.android.tools.asfp.config

data class ModulesConfig(val include: List<String> = listOf(), val exclude: List<String> = listOf()) {
  override fun toString(): String {
    val includeStr =
      include.joinToString(separator = "\n", postfix = "\n") { "\t+ $it" }.ifBlank { "" }
    val excludeStr =
      exclude.joinToString(separator = "\n") { "\t- $it" }.ifBlank { "" }
    return "\nModules =\n$includeStr$excludeStr"
  }
}
