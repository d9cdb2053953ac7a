// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.compiled.ClsFileImpl: a compiled class file as PSI (this
// host reads no class files, so nothing makes one).
package com.intellij.psi.impl.compiled

import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiJavaFile

abstract class ClsFileImpl : PsiJavaFile, PsiCompiledElement
