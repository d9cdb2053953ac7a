// Stand-in for com.android.utils.cxx's stripArgsForIde: drops the compile arguments that only matter to the build
// (output, dependency files, -c, the source itself), keeping those that change how the source parses.
package com.android.utils.cxx

private val STRIP_WITH_VALUE = setOf("-o", "-MF", "-MT", "-MQ", "--output")
private val STRIP_ALONE = setOf("-c", "-MD", "-MMD", "-M", "-MM", "-MP", "-MG")

/** Puts into [result] (cleared first) the arguments of [args] that the IDE needs for [sourceFile]. */
fun stripArgsForIde(sourceFile: String, args: List<String>, result: MutableList<String>) {
  result.clear()
  var i = 0
  while (i < args.size) {
    val arg = args[i]
    when {
      arg in STRIP_WITH_VALUE -> i++
      arg in STRIP_ALONE || arg == sourceFile -> {}
      arg.startsWith("-o") && arg.length > 2 && !arg.startsWith("-ob") -> {}
      arg.startsWith("-MF") || arg.startsWith("-MT") || arg.startsWith("-MQ") -> {}
      else -> result += arg
    }
    i++
  }
}
