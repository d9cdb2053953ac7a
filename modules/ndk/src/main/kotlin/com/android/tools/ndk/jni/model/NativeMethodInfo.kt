package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration

/** A C/C++ function, with the id its name gives it. */
data class NativeMethodInfo(val nativeMethodId: NativeMethodId, override val psiElement: OCFunctionDeclaration) : MethodInfo() {

  override val nameIdentifier: PsiElement
    get() = psiElement.nameIdentifier ?: psiElement

  /** Whether the function is in a C++ file. */
  val isCpp: Boolean
    get() = (psiElement.containingFile as? com.jetbrains.cidr.lang.psi.OCFile)?.isCpp == true

  companion object {
    /** The function's info; null for a function without a name. */
    @JvmStatic
    fun fromOcFunctionDeclaration(declaration: OCFunctionDeclaration): NativeMethodInfo? =
      declaration.name?.takeIf { it.isNotEmpty() }?.let { NativeMethodInfo(NativeMethodId.fromFunctionName(it), declaration) }
  }
}
