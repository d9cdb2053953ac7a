package com.android.tools.ndk.jni.utils

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCParameterDeclaration
import com.jetbrains.cidr.lang.psi.OCReferenceExpression

/** Where the value of a C variable comes from: the element that produced it. */
sealed class DataSource {
  abstract val sourceElement: PsiElement
}

/** The variable was initialised by a call, e.g. `jclass c = (*env)->FindClass(env, "a/B");`. */
data class CallExpressionDataSource(val callExpression: OCCallExpression) : DataSource() {
  override val sourceElement: PsiElement get() = callExpression
}

/** The variable is a parameter of the enclosing function. */
data class ParameterDeclarationDataSource(val parameterDeclaration: OCParameterDeclaration) : DataSource() {
  override val sourceElement: PsiElement get() = parameterDeclaration
}

/**
 * The source of the variable [expression] names, looked up in its function: a parameter of that name, or a local
 * declarator of that name initialised by a call (the last one before the reference). Null when neither is found.
 */
fun getDataSource(expression: OCReferenceExpression): DataSource? {
  val name = expression.text.trim()
  val function = PsiTreeUtil.getParentOfType(expression, OCFunctionDeclaration::class.java, true) ?: return null
  function.parameterList?.parameterDeclarations?.firstOrNull { it.declarator?.name == name }
    ?.let { return ParameterDeclarationDataSource(it) }
  return PsiTreeUtil.findChildrenOfType(function, OCDeclarator::class.java)
    .filter { it.name == name && it.textOffset < expression.textOffset }
    .lastOrNull()?.initializer?.let { it as? OCCallExpression }?.let { CallExpressionDataSource(it) }
}
