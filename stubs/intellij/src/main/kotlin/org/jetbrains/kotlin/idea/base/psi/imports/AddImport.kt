// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.psi.imports.addImport: adds an import line to a
// Kotlin file (after its other imports).
package org.jetbrains.kotlin.idea.base.psi.imports

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtPsiFactory

fun KtFile.addImport(fqName: FqName, allUnder: Boolean = false, alias: Name? = null): KtImportDirective {
  val line = "import ${fqName.asString()}" + (if (allUnder) ".*" else "") + (alias?.let { " as $it" } ?: "")
  val directive = KtPsiFactory(project).createFile(line).importDirectives.single()
  return importList?.add(directive) as? KtImportDirective ?: throw UnsupportedOperationException("Cannot add an import to $this")
}
