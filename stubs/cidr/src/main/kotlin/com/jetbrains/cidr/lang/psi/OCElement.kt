// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCElement: a node of a C/C++ file's syntax tree.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiElement

interface OCElement : PsiElement {
  /** The C/C++ file the element is in. */
  val containingOCFile: OCFile
    get() = containingFile as OCFile
}
