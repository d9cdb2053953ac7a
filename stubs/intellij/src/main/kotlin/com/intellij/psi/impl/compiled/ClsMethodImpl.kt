// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.compiled.ClsMethodImpl: a method of a compiled class
// (this host reads no class files, so nothing makes one).
package com.intellij.psi.impl.compiled

import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiMethod

abstract class ClsMethodImpl : PsiMethod, PsiCompiledElement
