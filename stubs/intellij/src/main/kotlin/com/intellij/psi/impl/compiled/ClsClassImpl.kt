// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.compiled.ClsClassImpl: a class of a compiled class file
// (this host reads no class files, so nothing makes one).
package com.intellij.psi.impl.compiled

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCompiledElement

abstract class ClsClassImpl : PsiClass, PsiCompiledElement
