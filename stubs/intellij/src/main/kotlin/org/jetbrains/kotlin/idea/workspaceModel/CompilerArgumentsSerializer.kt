// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.workspaceModel.CompilerArgumentsSerializer: compiler
// arguments as the text a Kotlin facet stores (one "name=value" line per set argument).
package org.jetbrains.kotlin.idea.workspaceModel

import java.io.File
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments

object CompilerArgumentsSerializer {
  private const val PLUGIN_CLASSPATHS = "pluginClasspaths="

  fun serializeToString(arguments: K2JVMCompilerArguments): String =
    arguments.pluginClasspaths?.let { PLUGIN_CLASSPATHS + it.joinToString(File.pathSeparator) }.orEmpty()

  /** The arguments in [text], or null when it holds a line that is no argument. */
  fun deserializeFromString(text: String): K2JVMCompilerArguments? {
    val arguments = K2JVMCompilerArguments()
    for (line in text.lines().filter { it.isNotBlank() }) {
      if (!line.startsWith(PLUGIN_CLASSPATHS)) return null
      arguments.pluginClasspaths = line.removePrefix(PLUGIN_CLASSPATHS).split(File.pathSeparator).toTypedArray()
    }
    return arguments
  }
}
