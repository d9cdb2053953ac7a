/*
 * Names a library and lists its roots, which are empty by default.
 */
package com.android.tools.asfp.soong

data class SoongLibrary(
  val name: String,
  val roots: List<SoongLibraryRoot> = emptyList(),
)
