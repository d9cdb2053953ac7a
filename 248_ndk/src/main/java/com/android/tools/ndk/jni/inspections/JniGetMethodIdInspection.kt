/*
 * Checks JNI GetMethodID-style calls in C/C++ code against the methods of the Java class they
 * target. For each GetMethodIdCall, the visitor passes the class expression to inspectClass along
 * with a MethodOwnerInspector. That inspector resolves a PsiClass and calls back into inspect.
 * inspect reports problems in a fixed order: an unknown method name, then a type specifier that
 * fits no overload, then a static/instance mismatch. Each run reports at most one problem, because
 * the name check returns early and the other two are exclusive branches of one when.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.utils.StringDataSource
import com.android.tools.ndk.jni.utils.findAllMethodsByName
import com.android.tools.ndk.jni.utils.getDataSource
import com.android.tools.ndk.jni.utils.quoted
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cidr.lang.OCLanguageUtilsBase

class JniGetMethodIdInspection :
  JniInspectionTool(JniInspectionEvent.JniInspectionType.FIND_METHOD_INSPECTION_EVENT) {

  /**
   * When C++ support is disabled, an empty visitor is returned, so no JNI call is ever inspected.
   */
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    if (OCLanguageUtilsBase.isCppSupportDisabled(holder.project)) object : PsiElementVisitor() {}
    else
      visitJniCall<GetMethodIdCall>(holder) { call ->
        inspectClass(call.classExpression, MethodOwnerInspector(holder, call, this@JniGetMethodIdInspection))
      }

  internal fun inspect(
    declaredClassType: JvmType,
    methodSourceClass: PsiClass,
    call: GetMethodIdCall,
    holder: ProblemsHolder
  ) {
    // Both argument expressions are asserted non-null; if either one's data source is not a
    // StringDataSource, the check quits silently.
    val methodNameDataSource =
      call.methodNameExpression!!
        .getDataSource() as? StringDataSource
        ?: return
    val methodTypeDataSource =
      call.methodTypeExpression!!
        .getDataSource() as? StringDataSource
        ?: return
    val methodName = methodNameDataSource.string
    val matchedMethodInfosByName = methodSourceClass.findAllMethodsByName(methodName)
    if (matchedMethodInfosByName.isEmpty()) {
      val problemType =
        if (methodNameDataSource.sourceExpression == call.methodNameExpression)
          ProblemHighlightType.ERROR
        else ProblemHighlightType.GENERIC_ERROR
      holder.registerOcProblem(
        call.methodNameExpression,
        "Class '${declaredClassType.toShortJavaType()}' has no method named '$methodName'.",
        problemType
      )
      return
    }
    // An overload survives only if its methodType equals the specifier string exactly.
    val matchedMethodInfos =
      matchedMethodInfosByName.filter { it.methodType == methodTypeDataSource.string }
    when {
      matchedMethodInfos.isEmpty() ->
        holder.registerOcProblem(
          call.methodTypeExpression,
          matchedMethodInfosByName.singleOrNull().let {
            // With exactly one method of that name, the message describes it; with several
            // overloads, it stays generic. The quick fix offers every overload's type, quoted.
            if (it == null)
              "The type specifier does not match any version of the overloaded method '$methodName'."
            else "The type specifier does not match method '${it.description}'."
          },
          ProblemHighlightType.GENERIC_ERROR,
          quickFix(
            "Fix type specifier in JNI GetMethodID call",
            "Fix type specifier of method '$methodName'",
          ) { _, descriptor ->
            descriptor.replaceAtHighlighted(
              matchedMethodInfosByName.map { it.methodType.quoted() }
            )
          }
        )
      // Only reached when some overload matches the type, so first() below cannot fail. For
      // example, a static method looked up with the instance variant is reported, and the fix
      // swaps in the toggled call's function name.
      matchedMethodInfos.none { it.isStatic == call.isStatic } -> {
        val matchedMethodInfo = matchedMethodInfos.first()
        val shouldBeStatic = matchedMethodInfo.isStatic
        val correctCall = call.toggleStaticity()
        holder.registerOcProblem(
          call.functionIdentifier,
          if (matchedMethodInfo.isConstructor)
            "A constructor ID should be acquired by calling 'GetMethodID'."
          else
            "'${matchedMethodInfo.description}' is ${if (shouldBeStatic) "a static" else "an instance"} method and should be acquired by '${correctCall.functionName}'.",
          ProblemHighlightType.GENERIC_ERROR,
          quickFix(
            "Fix JNI GetMethodID call",
            "Replace with '${correctCall.functionName}'",
          ) { _, descriptor -> descriptor.replaceAtHighlighted(correctCall.functionName) }
        )
      }
    }
  }
}
