/*
 * Checks native JNI calls against JVM type, field and method information inferred by
 * JniInfoInferencer, and reports mismatches as errors. Each inspect function first infers
 * information for the expression it checks. If inference gives null, it stops without reporting
 * anything. Every problem goes through registerOcProblem, which moves reports on empty
 * macro-expanded elements to the macro call. Quick fixes edit code through
 * changeHighlightedWithText: a single distinct candidate replaces the text directly, while several
 * candidates open a lookup popup in the focused editor.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.CLASS_TYPE
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.ConcreteTypeInfo
import com.android.tools.ndk.jni.model.DelegatingJvmField
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.HasStaticityVariation
import com.android.tools.ndk.jni.model.HasTypeVariation
import com.android.tools.ndk.jni.model.IllegalTypeInfo
import com.android.tools.ndk.jni.model.JniCall
import com.android.tools.ndk.jni.model.JvmFieldInfo
import com.android.tools.ndk.jni.model.JvmMethodCall
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.JvmTypeInfo
import com.android.tools.ndk.jni.model.SimpleTypeInfo
import com.android.tools.ndk.jni.model.toClassTypeInfo
import com.android.tools.ndk.jni.model.toTypeInfo
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JvmTypeChecker
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.util.OCElementUtil
import kotlin.math.min

fun ProblemsHolder.registerOcProblem(
  element: PsiElement,
  description: String,
  problemType: ProblemHighlightType,
  vararg localQuickFixes: JniLocalQuickFix
) {
  // A zero-length element can't be highlighted, so it is reported on the macro call just before
  // it. If the element is not inside a macro call, or that call is not its immediate previous
  // sibling, the problem is dropped with no report.
  val rawElement = if (element.textLength == 0) {
    // An empty element coming from a macro expansion is reported on the macro call right before it
    val range = OCElementUtil.getRangeInMacroCall(element) ?: return
    val macroCall: OCMacroCall = range.macroCall
    if (macroCall != element.prevSibling) return
    macroCall
  } else {
    element
  }
  registerProblem(rawElement, description, problemType, *localQuickFixes)
}

/**
 * Runs block only when classExpression infers to a ClassTypeInfo. Concrete non-class types and
 * IllegalTypeInfo are reported as errors. Any other kind of type info, or a null result, passes
 * silently.
 */
internal fun JniInfoInferencer.inspectClass(
  holder: ProblemsHolder,
  classExpression: OCExpression,
  block: JniInfoInferencer.(JvmType) -> Unit
) {
  val typeInfo = inferTypeInfo(classExpression) ?: return
  when (typeInfo) {
    is ConcreteTypeInfo -> {
      if (typeInfo.type != CLASS_TYPE) {
        holder.registerOcProblem(
          classExpression,
          "'${classExpression.text}' is not a JVM class object.",
          ProblemHighlightType.GENERIC_ERROR
        )
        return
      }
      // A ConcreteTypeInfo whose type equals CLASS_TYPE but which is not a ClassTypeInfo skips
      // block without reporting.
      val classType = (typeInfo as? ClassTypeInfo)?.classType ?: return
      block(classType)
    }
    is IllegalTypeInfo -> {
      holder.registerOcProblem(
        classExpression,
        "'${classExpression.text}' is not a JVM object.",
        ProblemHighlightType.GENERIC_ERROR
      )
    }
  }
}

/**
 * Inspect if receiver expression has access to the field/method being called via JNI.
 * @param receiverExpression expression that is the first argument to a JNI call.
 * @param memberIsStatic true if field/method is static, false otherwise.
 * @param memberClass class name in which the field/method being called is declared.
 * @param memberDescription string description of the field/method being called to be used in error messages.
 * @param isField true if the field/method being called is a field, false otherwise. Receiver of a static field is allowed to
 *                have a strict superclass of the declaring class.
 */
internal fun JniInfoInferencer.inspectReceiverForMemberAccess(
  holder: ProblemsHolder,
  receiverExpression: OCExpression,
  memberIsStatic: Boolean,
  memberClass: FullyQualifiedClassName,
  memberDescription: String,
  isField: Boolean = false
) {
  // Only IllegalTypeInfo and ConcreteTypeInfo are checked; a null result or any other kind of type
  // info produces no report.
  val receiverTypeInfo = inferTypeInfo(receiverExpression) ?: return
  if (receiverTypeInfo == IllegalTypeInfo) {
    val resolved = receiverExpression.resolvedType
    val aliasName = resolved.aliasName
    holder.registerOcProblem(
      receiverExpression,
      "'${aliasName ?: resolved.name}' is not a JVM class type or object type.",
      ProblemHighlightType.GENERIC_ERROR
    )
  } else if (receiverTypeInfo is ConcreteTypeInfo) {
    val checker = JvmTypeChecker.getInstance(receiverExpression.project)
    // The expected receiver shape depends on staticity: a class object for static members, an
    // instance of memberClass otherwise.
    val holeType = if(memberIsStatic) {
      // For static member access hole can be specified as a JVM class...
      JvmObjectType(memberClass).toClassTypeInfo()
    } else {
      // ...or JVM object
      SimpleTypeInfo(JvmObjectType(memberClass))
    }
    // The third argument is true only when a static field is accessed, which is the superclass
    // allowance described in the KDoc.
    if (!checker.containsMembersOf(receiverTypeInfo, holeType, memberIsStatic && isField)) {
      holder.registerOcProblem(
        receiverExpression,
        "JVM object referenced by '${receiverExpression.text}' is of type '$receiverTypeInfo' and it does not have access to ${
          if (memberIsStatic) "static " else ""
        }$memberDescription.",
        ProblemHighlightType.GENERIC_ERROR
      )
    }
  }
}

internal fun JniInfoInferencer.inspectCallArgs(call: JvmMethodCall, holder: ProblemsHolder) {
  if (call.varargVariation != "") return
  val methodInfo = inferMethodInfo(call.methodIdExpression) ?: return
  // Only overlapping positions are type-checked. For example, if the method declares 3 args and
  // the call passes 2, two pairs are checked and a missing-parameter error follows. If the call
  // passes 5, three pairs are checked and each of the last 2 is flagged as extra.
  val minArgCount = min(methodInfo.args.size, call.args.size)
  for (i in 0 until minArgCount) {
    inspectTypeCompatibility(holder, call.args[i], methodInfo.args[i].second.toTypeInfo())
  }
  if (methodInfo.args.size > call.args.size) {
    // The error sits on the closing parenthesis when it exists, otherwise on the whole argument
    // list.
    val element = call.callExpression.argumentList.rightPar ?: call.callExpression.argumentList
    holder.registerOcProblem(
      element,
      "Not enough parameters to call method '${methodInfo.description}'.",
      ProblemHighlightType.GENERIC_ERROR
    )
  } else if (methodInfo.args.size < call.args.size) {
    val errorMessage = "Extra parameter(s) for call to '${methodInfo.description}'."
    call.args.drop(methodInfo.args.size).forEach {
      holder.registerOcProblem(it, errorMessage, ProblemHighlightType.GENERIC_ERROR)
    }
  }
}

internal fun JniInfoInferencer.inspectMethodIdBelongsToClass(
  classExpression: OCExpression,
  holder: ProblemsHolder,
  methodIdExpression: OCExpression
) {
  // Needs a ClassTypeInfo for the class and a resolvable method ID; otherwise nothing is reported.
  val classType = (inferTypeInfo(classExpression) as? ClassTypeInfo)?.classType
                  ?: return
  val methodInfo = inferMethodInfo(methodIdExpression) ?: return
  // A class type that is not a JvmObjectType gives a null name here. Because methodInfo.className
  // is non-null, that case always reports a mismatch.
  val className = (classType as? JvmObjectType)?.className
  if (methodInfo.className != className) {
    holder.registerOcProblem(
      methodIdExpression,
      "Expected method ID to be obtained from class " +
      "'${classType.toShortJavaType()}', but it's from class " +
      "'${methodInfo.className.shortName}'.",
      ProblemHighlightType.GENERIC_ERROR
    )
  }
}

internal fun JniInfoInferencer.inspectTypeCompatibility(
  holder: ProblemsHolder,
  actual: OCExpression,
  expectedTypeInfo: JvmTypeInfo
) {
  val argTypeInfo = inferTypeInfo(actual) ?: return
  if (argTypeInfo == IllegalTypeInfo) {
    val resolved = actual.resolvedType
    val aliasName = resolved.aliasName
    holder.registerOcProblem(
      actual,
      "'${aliasName ?: resolved.name}' is not a valid JVM type.",
      ProblemHighlightType.GENERIC_ERROR
    )
  } else {
    val checker = JvmTypeChecker.getInstance(actual.project)
    // The expected type comes first, so the question is whether the argument's type can be
    // assigned to the declared parameter type.
    if (!checker.isAssignableFrom(expectedTypeInfo, argTypeInfo)) {
      holder.registerOcProblem(
        actual,
        "Type mismatch. Expected: '$expectedTypeInfo'. Got: '$argTypeInfo'.",
        ProblemHighlightType.GENERIC_ERROR
      )
    }
  }
}

/**
 * Builds the JNI function name the call should have used: staticity is toggled if it disagrees
 * with memberIsStatic, and the type is altered if it disagrees with expectedType. Both results are
 * cast back to T. For example, a non-static call on a static member with the wrong primitive type
 * gets both corrections. A single error with a rename quick fix is raised only if the corrected
 * call differs from the original.
 */
internal fun <T, R : JvmPrimitiveType> inspectVariation(
  inspectionTool: JniInspectionTool,
  holder: ProblemsHolder,
  call: T,
  expectedType: R?,
  memberDescription: String,
  memberIsStatic: Boolean
) where T : JniCall, T : HasStaticityVariation, T : HasTypeVariation<R> {
  var fixedCall: T = call
  if (memberIsStatic != call.isStatic) {
    fixedCall = fixedCall.toggleStaticity() as T
  }
  if (expectedType != call.type) {
    fixedCall = fixedCall.alterType(expectedType) as T
  }
  // Provide quick fix proposal if the name of the variation does not match expectation
  if (fixedCall != call) {
    holder.registerOcProblem(
      call.functionIdentifier,
      "Should be '${fixedCall.functionName}' for ${if (fixedCall.isStatic) "static" else ""} $memberDescription.",
      ProblemHighlightType.GENERIC_ERROR,
      inspectionTool.quickFix("Fix JNI call", "Replace with '${fixedCall.functionName}'") { _, descriptor -> descriptor.replaceAtHighlighted(fixedCall.functionName) }
    )
  }
}

/**
 * Checks the receiver of a field access only when the field ID expression resolves to field info.
 */
internal fun JniInfoInferencer.inspectReceiver(call: DelegatingJvmField, holder: ProblemsHolder) {
  val fieldInfo: JvmFieldInfo = inferFieldInfo(call.fieldIdExpression) ?: return
  inspectReceiverForMemberAccess(
      holder,
      call.receiverExpression,
      fieldInfo.isStatic,
      fieldInfo.className,
      "field '${fieldInfo.fieldType.toShortJavaType()} ${fieldInfo.fieldName}' declared in '${fieldInfo.className.shortName}'",
      isField = true
  )
}

internal fun <T> JniInfoInferencer.inspectVariation(
  inspectionTool: JniInspectionTool,
  call: T,
  holder: ProblemsHolder
) where T : JniCall, T : DelegatingJvmField {
  val fieldInfo = inferFieldInfo(call.fieldIdExpression) ?: return
  // Non-primitive field types give null here, so the call's type is compared against null in
  // inspectVariation.
  val expectedType = fieldInfo.fieldType as? JvmPrimitiveType
  inspectVariation(
    inspectionTool,
    holder,
    call,
    expectedType,
    "field '${fieldInfo.fieldType.toShortJavaType()} ${fieldInfo.fieldName}'",
    fieldInfo.isStatic
  )
}

/**
 * Replaces the highlighted element's text with one of the candidates.
 */
fun ProblemDescriptor.replaceAtHighlighted(vararg candidates: String): Boolean {
  return replaceAtHighlighted(candidates.toList())
}

fun ProblemDescriptor.replaceAtHighlighted(candidates: List<String>): Boolean {
  return changeHighlightedWithText(candidates, true)
}

/**
 * Inserts a candidate before the highlighted element, leaving its text in place.
 */
fun ProblemDescriptor.insertAtHighlighted(vararg candidates: String): Boolean {
  return insertAtHighlighted(candidates.toList())
}

fun ProblemDescriptor.insertAtHighlighted(candidates: List<String>): Boolean {
  return changeHighlightedWithText(candidates, false)
}

/**
 * When deleteExisting is false, the range is empty at the element start, so text is inserted
 * rather than replaced. An empty candidates list throws IllegalArgumentException. Once psiElement
 * is non-null, the result is always true, even in the popup path where the user has not picked
 * yet.
 */
private fun ProblemDescriptor.changeHighlightedWithText(candidates: List<String>, deleteExisting: Boolean): Boolean {
  val element = psiElement ?: return false
  val ocElementTextRange = element.textRange
  val start = ocElementTextRange.startOffset
  val end = if (deleteExisting) ocElementTextRange.endOffset else start
  require(candidates.isNotEmpty())
  // Duplicates are collapsed first, so a list like ["a", "a"] is applied directly without a popup.
  val dedupedCandidate = candidates.distinct()
  if (dedupedCandidate.size == 1) {
    OCChangeUtil.changeText(element.project, element.containingFile, start, end - start, dedupedCandidate.single(), true)
  } else {
    // The editor is looked up asynchronously from the focused component. If no editor is found,
    // nothing changes, yet the function still returns true.
    DataManager.getInstance().dataContextFromFocusAsync.onSuccess { context ->
      val editor = CommonDataKeys.EDITOR.getData(context)
      if (editor != null) {
        // Selecting the target range lets the chosen lookup item replace it, or insert at start
        // when the range is empty.
        editor.selectionModel.setSelection(start, end)
        val options = dedupedCandidate.map<String, LookupElement> { LookupElementBuilder.create(it) }.toTypedArray()
        LookupManager.getInstance(element.project).showLookup(
          editor,
          *options
        )
      }
    }
  }
  return true
}
