// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.components.KaCompilationOptionsBuilder: the
// options an in-IDE compile of a file is made with.
package org.jetbrains.kotlin.analysis.api.components

class KaCompilationOptionsBuilder {
  /** The Kotlin module name the compiled classes are named after (internal members' mangling). */
  var moduleName: String? = null
    private set

  fun moduleName(name: String) {
    moduleName = name
  }
}
