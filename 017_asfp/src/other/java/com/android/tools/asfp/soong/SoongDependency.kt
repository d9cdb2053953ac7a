/*
 * Dependencies are either named modules, which are not exported by default, or named libraries,
 * which are exported by default.
 */
package com.android.tools.asfp.soong

interface SoongDependency {
  val isExported: Boolean

  data class ModuleDependency(val moduleName: String, override val isExported: Boolean = false) : SoongDependency

  data class LibraryDependency(val libraryName: String, override val isExported: Boolean = true) : SoongDependency
}
