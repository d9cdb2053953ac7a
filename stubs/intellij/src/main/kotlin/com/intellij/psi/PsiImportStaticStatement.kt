// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiImportStaticStatement: a Java `import static` line.
package com.intellij.psi

interface PsiImportStaticStatement : PsiImportStatementBase
