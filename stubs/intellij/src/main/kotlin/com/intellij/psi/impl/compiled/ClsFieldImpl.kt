// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.compiled.ClsFieldImpl: a field of a compiled class (this
// host reads no class files, so nothing makes one).
package com.intellij.psi.impl.compiled

import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiField

abstract class ClsFieldImpl : PsiField, PsiCompiledElement
