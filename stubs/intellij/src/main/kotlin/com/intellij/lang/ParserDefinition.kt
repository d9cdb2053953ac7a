// Stand-in for the IntelliJ Platform's com.intellij.lang.ParserDefinition: how a language's files are parsed into PSI.
// Definitions are registered as `com.intellij.lang.parserDefinition` extensions; this host matches a file to its
// definition by the file's extension ([accepts]) and asks it for the file's PSI.
package com.intellij.lang

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

interface ParserDefinition {
  /** Whether this definition parses [file]. */
  fun accepts(file: VirtualFile): Boolean

  /** The PSI of the file [viewProvider] shows. */
  fun createFile(viewProvider: FileViewProvider): PsiFile
}
