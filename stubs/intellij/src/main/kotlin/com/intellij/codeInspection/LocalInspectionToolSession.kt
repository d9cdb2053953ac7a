// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.LocalInspectionToolSession: one inspection pass over
// a file.
package com.intellij.codeInspection

import com.intellij.psi.PsiFile

class LocalInspectionToolSession(val file: PsiFile)
