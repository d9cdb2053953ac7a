// Stand-in for Cloud Tools for IntelliJ's experiment flag (com.google.cloud.tools.intellij.experimentation): a named
// flag that experiments may set, with its type and the value it has when none does.
package com.google.cloud.tools.intellij.experimentation

data class ExperimentFlag<T : Any>(val name: String, val defaultValue: T, val type: FlagType)
