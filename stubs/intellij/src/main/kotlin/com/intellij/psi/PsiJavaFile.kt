// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiJavaFile: a Java source file.
package com.intellij.psi

interface PsiJavaFile : PsiFile {
  /** The top-level classes of the file. */
  val classes: Array<PsiClass>

  val packageName: String

  /** The file's imports. */
  val importList: PsiImportList?
    get() = null
}
