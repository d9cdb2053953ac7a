/*
 * Checks the method bindings that C/C++ code passes to RegisterNatives. For each binding it
 * reports a method name that the target class does not declare as a JNI method, or a type
 * specifier that matches none of the declared overloads. It also flags bindings that repeat one
 * already seen. When C++ support is disabled the visitor does nothing. Otherwise visitJniCall
 * hands both checks an inferencer and a bidirectional map from (method id, native info) pairs to
 * the compound initializers that declare them.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.quoted
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.containers.BidirectionalMultiMap
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

class JniRegisterNativesInspection :
  JniInspectionTool(JniInspectionEvent.JniInspectionType.REGISTER_NATIVES_INSPECTION_EVENT) {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return if (OCLanguageUtilsBase.isCppSupportDisabled(holder.project))
      object : PsiElementVisitor() {}
    else
      visitJniCall(holder) { inferencer, bindingToInitializer ->
        inferencer.inspectMethods(bindingToInitializer, holder)
        inspectRedundantBindings(bindingToInitializer, holder)
      }
  }

  private fun JniInfoInferencer.inspectMethods(
    bindingToInitializer: BidirectionalMultiMap<Pair<JvmMethodId, NativeMethodInfo>, OCCompoundInitializer>,
    holder: ProblemsHolder
  ) {
    val service = JniMethodResolver.getInstance(project)

    bindingToInitializer.values.forEach { initializer ->
      val (javaNativeMethod) = bindingToInitializer.getKeys(initializer).single()
      val methodName = javaNativeMethod.methodName
      val jniMethods = service.findDeclaredJniMethods(javaNativeMethod.className, methodName)
      val initializerExpressions = initializer.initializerExpressions
      // An empty result means no declared JNI method has this name, so the problem is placed on
      // the first element of the initializer, which is the name expression.
      if (jniMethods.isEmpty()) {
        val methodNameExpression = initializerExpressions[0]
        // A literal name gets ERROR, and any other expression gets GENERIC_ERROR.
        val highlightType =
          if (methodNameExpression is OCLiteralExpression) ProblemHighlightType.ERROR else ProblemHighlightType.GENERIC_ERROR
        holder.registerOcProblem(
          methodNameExpression,
          "Class '${javaNativeMethod.className.shortName}' does not declare JNI method named '$methodName'.",
          highlightType
        )
      } else if (jniMethods.none { jniMethod -> jniMethod.methodType == javaNativeMethod.methodType }) {
        // This is null when the name is overloaded, that is, more than one candidate exists; that
        // case picks the generic message.
        val matchingJniMethod = jniMethods.singleOrNull()
        // The second element of the initializer holds the type specifier.
        val methodTypeExpression = initializerExpressions[1]
        holder.registerOcProblem(
          methodTypeExpression,
          if (matchingJniMethod == null)
            "The type specifier does not match any version of the overloaded JNI native method '$methodName'."
          else
            "The type specifier does not match JNI native method '${matchingJniMethod.description}'.",
          ProblemHighlightType.GENERIC_ERROR,
          quickFix(
            "Fix type specifier for RegisterNatives",
            "Fix type specifier of method '$methodName'"
          ) { _, descriptor ->
            descriptor.replaceAtHighlighted(jniMethods.map { jniMethod -> jniMethod.methodType.quoted() })
          }
        )
      }
    }
  }

  private fun inspectRedundantBindings(
    bindingToInitializer: BidirectionalMultiMap<Pair<JvmMethodId, NativeMethodInfo>, OCCompoundInitializer>,
    holder: ProblemsHolder
  ) {
    for (pair in bindingToInitializer.keys) {
      val initializers = bindingToInitializer.getValues(pair)
      // The first initializer for a pair is kept and each later one is flagged; three initializers
      // for the same pair yield two problems.
      if (initializers.size > 1) {
        for (initializer in initializers.drop(1)) {
          holder.registerOcProblem(
            initializer,
            "Redundant JNI binding.",
            ProblemHighlightType.GENERIC_ERROR_OR_WARNING
          )
        }
      }
    }
  }

}
