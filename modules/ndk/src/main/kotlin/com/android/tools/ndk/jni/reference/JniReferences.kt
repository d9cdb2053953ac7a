package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.GetFieldIdCall
import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.utils.StringDataSource
import com.android.tools.ndk.jni.utils.getDataSource
import com.intellij.psi.PsiReference
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/** The class [stringLiteral] names in a FindClass call: none for an array descriptor or an empty name. */
fun buildReferencesFromFindClassCall(call: FindClassCall, stringLiteral: OCLiteralExpression): Array<PsiReference> {
  val name = (stringLiteral.getDataSource() as? StringDataSource)?.string ?: return arrayOf()
  if (name.isEmpty() || name.startsWith("[")) return arrayOf()
  return arrayOf(JvmClassReference(FullyQualifiedClassName.fromString(name), stringLiteral))
}

/** The method [stringLiteral] names in a GetMethodID call: in the class the call's class argument holds, by its type. */
fun buildReferencesFromGetMethodIdCall(call: GetMethodIdCall, stringLiteral: OCLiteralExpression): Array<PsiReference> {
  val className = call.classExpression.jvmClassName() ?: return arrayOf()
  val methodName = (stringLiteral.getDataSource() as? StringDataSource)?.string ?: return arrayOf()
  val methodType = call.methodTypeExpression?.stringValue() ?: return arrayOf()
  return arrayOf(JvmMethodReference(JvmMethodId(className, methodName, methodType), stringLiteral))
}

/** The field [stringLiteral] names in a GetFieldID call: in the class the call's class argument holds, by its type. */
fun buildReferencesFromGetFieldIdCall(call: GetFieldIdCall, stringLiteral: OCLiteralExpression): Array<PsiReference> {
  val className = call.classExpression.jvmClassName() ?: return arrayOf()
  val fieldName = (stringLiteral.getDataSource() as? StringDataSource)?.string ?: return arrayOf()
  val fieldType = call.fieldTypeExpression?.stringValue() ?: return arrayOf()
  return arrayOf(JvmFieldReference(className, fieldName, fieldType, stringLiteral))
}

private fun OCExpression.jvmClassName(): FullyQualifiedClassName? =
  (JniInfoInferencer.getInstance(project).inferJvmClassType(this) as? JvmObjectType)?.className

private fun OCExpression.stringValue(): String? = (getDataSource() as? StringDataSource)?.string
