// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.utils.fqname.isImported: whether some imports
// already bring in what an import names.
package org.jetbrains.kotlin.idea.base.utils.fqname

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.resolve.ImportPath

/** Whether one of [imports] is this one, or imports all under this one's package (and [excludedFqNames] leave it in). */
fun ImportPath.isImported(imports: Iterable<ImportPath>, excludedFqNames: Iterable<FqName>): Boolean =
  imports.any { it == this } ||
    (!isAllUnder && alias == null && fqName !in excludedFqNames && imports.any { it.isAllUnder && it.alias == null && it.fqName == fqName.parent() })
