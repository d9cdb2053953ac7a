// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments: the JVM
// compiler's arguments (only the plug-in class path here).
package org.jetbrains.kotlin.cli.common.arguments

class K2JVMCompilerArguments {
  var pluginClasspaths: Array<String>? = null
}
