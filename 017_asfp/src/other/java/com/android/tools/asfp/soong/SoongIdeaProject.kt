/*
 * Groups the module descriptions with the library descriptions for one project.
 */
package com.android.tools.asfp.soong

data class SoongIdeaProject(
  val imls: List<SoongIml>,
  val libs: List<SoongLibrary>,
)
