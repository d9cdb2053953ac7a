// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.resolve.ImportPath: what an import line names.
package org.jetbrains.kotlin.resolve

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

data class ImportPath(val fqName: FqName, val isAllUnder: Boolean, val alias: Name? = null) {
  val pathStr: String
    get() = fqName.asString() + if (isAllUnder) ".*" else ""

  /** The name the import brings in (its alias, or the last part of its name). */
  val importedName: Name?
    get() = if (isAllUnder) null else alias ?: Name.identifier(fqName.asString().substringAfterLast('.'))
}
