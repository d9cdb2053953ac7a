/*
 * Groups a source module, an optional generated-source module and an optional library.
 */
package com.android.tools.asfp.soong

internal data class ProjectIml(
  val sourceIml: SoongIml,
  val genIml: SoongIml?,
  val library: SoongLibrary?
)
