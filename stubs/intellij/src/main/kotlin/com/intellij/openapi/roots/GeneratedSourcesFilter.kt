// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.GeneratedSourcesFilter: the registered filters
// (extension point `com.intellij.generatedSourcesFilter`) that tell generated sources.
package com.intellij.openapi.roots

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GeneratedSourcesFilter {
  abstract fun isGeneratedSource(file: VirtualFile, project: Project): Boolean

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<GeneratedSourcesFilter> = ExtensionPointName.create("com.intellij.generatedSourcesFilter")

    @JvmStatic fun isGeneratedSourceByAnyFilter(file: VirtualFile, project: Project): Boolean =
      EP_NAME.extensionList.any { it.isGeneratedSource(file, project) }
  }
}
