// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.workspaceModel.CompilerSettingsData: a Kotlin facet's
// compiler settings.
package org.jetbrains.kotlin.idea.workspaceModel

data class CompilerSettingsData(
  val additionalArguments: String,
  val scriptTemplates: String,
  val scriptTemplatesClasspath: String,
  val copyJsLibraryFiles: Boolean,
  val outputDirectoryForJsLibraryFiles: String,
)
