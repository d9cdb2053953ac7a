package com.android.tools.ndk.jni.utils

import com.android.tools.ndk.jni.service.stringLiteral
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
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

/** The value is the string of a literal, e.g. `"()V"`, or of the variable a literal initialised. */
data class StringDataSource(val string: String, val sourceExpression: OCLiteralExpression) : DataSource() {
  override val sourceElement: PsiElement get() = sourceExpression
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

/**
 * Where this expression's value comes from: a string literal is its own source, a call too; a variable is followed to
 * its parameter, or to the initializer of the declarator it names (see [resolveDeclarator]) and on from there. Null
 * when the source is none of these.
 */
fun OCExpression.getDataSource(): DataSource? {
  var expression: OCExpression = this
  repeat(MAX_DATA_FLOW_STEPS) {
    when (val current = expression) {
      is OCLiteralExpression -> return current.stringLiteral?.let { StringDataSource(it, current) }
      is OCCallExpression -> return CallExpressionDataSource(current)
      is OCReferenceExpression -> {
        val name = current.text.trim()
        PsiTreeUtil.getParentOfType(current, OCFunctionDeclaration::class.java, true)?.parameterList?.parameterDeclarations
          ?.firstOrNull { it.declarator?.name == name }?.let { return ParameterDeclarationDataSource(it) }
        expression = current.resolveDeclarator()?.initializer ?: return null
      }
      else -> return null
    }
  }
  return null
}

/** The declarator this variable names: its function's last one before it, else one at its file's top level. */
fun OCReferenceExpression.resolveDeclarator(): OCDeclarator? {
  val name = text.trim()
  val function = PsiTreeUtil.getParentOfType(this, OCFunctionDeclaration::class.java, true)
  return function?.let { PsiTreeUtil.findChildrenOfType(it, OCDeclarator::class.java) }
    ?.lastOrNull { it.name == name && it != function.declarator && it.textOffset < textOffset }
    ?: containingFile?.children?.filterIsInstance<OCDeclarator>()?.lastOrNull { it.name == name }
}

/** How many variables a value is followed through, so that `a = b; b = a;` ends. */
private const val MAX_DATA_FLOW_STEPS = 16
