// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.search.KotlinSearchUsagesSupport: the imports every Kotlin
// file has without writing them.
package org.jetbrains.kotlin.idea.search

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.resolve.ImportPath

class KotlinSearchUsagesSupport private constructor() {
  /** The JVM platform's default imports: all under `kotlin`, its standard packages and `java.lang`. */
  fun getDefaultImports(file: KtFile): List<ImportPath> = ShortenReferencesFacility.DEFAULT_PACKAGES.map { ImportPath(FqName(it), true) }

  companion object {
    @JvmStatic fun getInstance(project: Project): KotlinSearchUsagesSupport = KotlinSearchUsagesSupport()
  }
}
