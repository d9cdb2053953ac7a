// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.OCResolveContext: resolves names from a file, through the
// declarations of the file and of the headers it includes (at any depth).
package com.jetbrains.cidr.lang.symbols

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache

class OCResolveContext private constructor(internal val context: PsiElement) {
  /** The declarations of the reference's name that its file sees. */
  fun resolveToSymbols(reference: OCSymbolReference): Collection<OCSymbol> {
    val file = context.containingFile?.virtualFile ?: return emptyList()
    return OCImportGraph.getInstance(context.project).getAllIncludedFiles(file).plus(file)
      .flatMap { OCGlobalProjectSymbolsCache.symbolsOf(it) }
      .filter { it.name == reference.name }
  }

  companion object {
    @JvmStatic
    fun forPsi(element: PsiElement) = OCResolveContext(element)
  }
}
