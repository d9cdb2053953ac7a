/*
 * Dispatches on the kind of resolved JVM type the class expression denotes before the method
 * lookup. A primitive is reported at once as having no methods. An array is checked against the
 * class found for OBJECT_TYPE, and an object type against its own class. If no PsiClass is found,
 * nothing is reported.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.OBJECT_TYPE
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder

/**
 * It is a function value so that it can be passed straight to inspectClass as the callback.
 */
internal class MethodOwnerInspector(
  private val holder: ProblemsHolder,
  private val call: GetMethodIdCall,
  private val inspection: JniGetMethodIdInspection
) : (JniInfoInferencer, JvmType) -> Unit {

  override fun invoke(inferencer: JniInfoInferencer, classType: JvmType) {
    when (classType) {
      is JvmPrimitiveType ->
        holder.registerOcProblem(
          call.classExpression,
          "'${classType.toShortJavaType()}' does not have any member methods.",
          ProblemHighlightType.GENERIC_ERROR
        )
      // Array types only have the methods inherited from java.lang.Object.
      is JvmArrayType -> {
        // The array type, not Object, is passed as the declared type, so any message names the
        // array type.
        val pc = inferencer.findPsiClass(OBJECT_TYPE) ?: return
        inspection.inspect(classType, pc, call, holder)
      }
      is JvmObjectType -> {
        // An object type whose class cannot be found ends the check without a problem.
        val pc = inferencer.findPsiClass(classType) ?: return
        inspection.inspect(classType, pc, call, holder)
      }
    }
  }
}
