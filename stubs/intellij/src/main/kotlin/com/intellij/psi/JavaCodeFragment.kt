// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaCodeFragment: a piece of Java code (statements or members)
// with imports of its own.
package com.intellij.psi

interface JavaCodeFragment : PsiCodeFragment {
  /** Adds the comma-separated [imports] to the names the fragment sees. */
  fun addImportsFromString(imports: String)
}
