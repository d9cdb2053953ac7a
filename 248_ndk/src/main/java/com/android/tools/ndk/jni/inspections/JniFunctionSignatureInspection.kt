/*
 * Checks that a C/C++ JNI function's return type and parameters match the Java or Kotlin methods
 * linked to it, either by manual registration or by implicit name-based linking. The visitor
 * gathers every linked method and turns each into an expected parameter list, with the return type
 * appended as the last entry. It then hands a single agreed signature to inspectMethodSignature,
 * which compares each declared type and the parameter count. Problems and quick fixes go to the
 * ProblemsHolder, and a sampled timing event is reported after each visit.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.SimpleParameterDeclaration
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.text.OrdinalFormat
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import java.time.Duration
import java.time.Instant

/**
 * An inspection to inspect the signature of JNI functions, if they're linked to Java methods.
 */
class JniFunctionSignatureInspection: JniInspectionTool(JniInspectionEvent.JniInspectionType.PARAMETERS_INSPECTION_EVENT) {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    if (OCLanguageUtilsBase.isCppSupportDisabled(holder.project)) return object : PsiElementVisitor() {}
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        // Elements that are not native JNI functions leave here, before the timer starts and
        // before the finally block exists, so no timing is sampled for them.
        val methodInfo = MethodInfo.fromPsiElement(element, false) as? NativeMethodInfo ?: return
        val project = element.project
        JniUsageEventReporter(project, inspectionType)
        val startTime = Instant.now()
        try {
          val nativeFunction = methodInfo.psiElement
          val jniResolver = JniMethodResolver.getInstance(nativeFunction.project)
          val manuallyRegisteredMethods = jniResolver.resolveManuallyRegistered(methodInfo)
          val nativeMethodId = methodInfo.nativeMethodId
          val implicitlyLinkedMethods =
              if (nativeMethodId is JniNativeMethodId) JniMethodResolver.getInstance(nativeFunction.project).resolveImplicitlyLinkedNativeMethod(nativeMethodId).orEmpty()
              else emptyList()

          // Both resolution paths can return the same method, so duplicates are removed before
          // signatures are built and counted.
          val methodInfoMatches =
              (manuallyRegisteredMethods + implicitlyLinkedMethods).distinct()

          // The return type is added as a special "return_value" 'parameter' so that it is unified and verified
          // together with the parameters.
          val expectedParameterDeclarations = methodInfoMatches
              .map {
                it.generateNativeParameterDeclarations() +
                    SimpleParameterDeclaration(
                        it.returnType.toJniType(),
                        "return_value")
              }
              .unify()

          // Returning here still runs the finally block, so a sampled timing is still sent for
          // functions without a name identifier.
          val nameIdentifier = nativeFunction.nameIdentifier ?: return
          // Each fix rewrites the highlighted name identifier to the function name of one
          // implicitly linked method, so one fix is offered per candidate.
          val fixs = if (manuallyRegisteredMethods.isEmpty()) {
            // Offer the quickfix only when a function is not manually registered.
            implicitlyLinkedMethods.map {
              quickFix(
                  "Specialize JNI function",
                  "Specialize to ${it.description}"
              ) { _, descriptor -> descriptor.replaceAtHighlighted(it.toJniNativeMethodId(false).functionName) }
            }.toTypedArray()
          } else emptyArray()
          // The size of the unified result decides the outcome: zero reports nothing, one checks
          // the signature, and more than one reports a GENERIC_ERROR on the name.
          when (expectedParameterDeclarations.size) {
            0 -> {}
            1 -> {
              val expectedParameterDeclaration = expectedParameterDeclarations.single()
              // The last entry is the synthetic return_value, so dropLast(1) leaves only the real
              // parameters and last().type gives the expected return type; for a method taking one
              // String and returning int, this yields a one-entry parameter list and the int's JNI
              // type.
              inspectMethodSignature(
                  nativeFunction,
                  holder,
                  expectedParameterDeclaration.dropLast(1),
                  expectedParameterDeclaration.last().type)
              // Several methods can agree on one signature; this note is only INFORMATION and is
              // shown only on the fly, not in batch runs.
              if (methodInfoMatches.size > 1) {
                if (isOnTheFly) {
                  holder.registerOcProblem(
                      nameIdentifier,
                      "Multiple methods are linked to this JNI method.",
                      ProblemHighlightType.INFORMATION,
                      *fixs)
                }
              }
            }
            else ->
              holder.registerOcProblem(
                  nameIdentifier,
                  "Multiple incompatible methods are linked to this JNI method.",
                  ProblemHighlightType.GENERIC_ERROR,
                  *fixs)
          }
        } finally {
          // The duration is reported for one in 100 visits.
          if (random.nextInt(100) == 0) {
            // The end time is read in finally, so the delay also covers visits that return early
            // or throw; the millisecond value is narrowed to Int.
            val endTime = Instant.now()
            project.sendJniEvent(
                JniInspectionEvent.newBuilder()
                    .setType(inspectionType)
                    .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
                    .setPerformanceEvent(
                        JniInspectionEvent.PerformanceEvent.newBuilder()
                            .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())))
          }
        }
      }
    }
  }

  /**
   * Reports a wrong return type, then each mismatched parameter in the shared prefix, then either
   * the missing trailing parameters or each extra one, each with its own quick fix.
   */
  private fun inspectMethodSignature(
      element: OCFunctionDeclaration,
      holder: ProblemsHolder,
      expectedParameterDeclarations: List<SimpleParameterDeclaration>,
      returnType: String) {
    val isCpp = OCLanguageKindCalculator.calculateLanguageKindFast(element.containingFile!!).isCpp
    val returnTypeElement = element.returnTypeElement?.originalElement
    // A wrong return type is reported only when there is a return type element to highlight and
    // replace.
    if (!isCompatibleWithJniType(element.returnType, element.containingFile, returnType, isCpp)
        && returnTypeElement != null) {
      holder.registerOcProblem(
          returnTypeElement,
          "Incorrect return type ${element.returnType.name}, which should have been $returnType.",
          ProblemHighlightType.GENERIC_ERROR,
          quickFix(
              "Fix return type of JNI function",
              "Fix return type of ${element.name}."
          ) { _, descriptor -> descriptor.replaceAtHighlighted(returnType) })
    }

    val parameterList = element.parameterList ?: return
    val parameterDeclarations = parameterList.parameterDeclarations ?: return
    val actualParameterDeclarations = parameterDeclarations
    // Only the common prefix is compared pairwise; with 4 expected and 3 actual, indices 0 to 2
    // are checked and the fourth is reported below as missing.
    for (i in 0 until kotlin.math.min(
        expectedParameterDeclarations.size,
        actualParameterDeclarations.size)) {
      val actual = actualParameterDeclarations[i]
      val expected = expectedParameterDeclarations[i]
      val declarator = actual.declarator
      // A declarator that is absent or has no resolved type counts as incompatible.
      val compatible = declarator?.resolvedType?.let {
        isCompatibleWithJniType(it, element.containingFile, expected.type, isCpp)
      } ?: false
      if (!compatible) {
        // The "<unnamed>" placeholder is treated as no name, so index 0 is described as "the 1st
        // parameter".
        val parameterName = actual.declarator?.name?.takeIf { it != "<unnamed>" }
        val parameterDescription = when {
          parameterName == null -> "the ${OrdinalFormat.formatEnglish(i + 1L)} parameter"
          else -> "parameter '$parameterName'"
        }
        holder.registerOcProblem(
            actual,
            "Incorrect type for $parameterDescription, which should have type '${expected.type}'.",
            ProblemHighlightType.GENERIC_ERROR,
            quickFix(
                "Fix parameter type of JNI function",
                "Fix type of $parameterDescription"
            ) { _, descriptor -> descriptor.replaceAtHighlighted(expected.copy(name = parameterName ?: expected.name).toString()) })
      }
    }
    // The problem sits on the parameter list's last child, and the fix inserts there; ", " is
    // added only when parameters already exist, so 2 actual and 4 expected inserts ", " plus two
    // declarations.
    if (actualParameterDeclarations.size < expectedParameterDeclarations.size) {
      val missingParameterDeclarations = expectedParameterDeclarations
          .subList(actualParameterDeclarations.size,
              expectedParameterDeclarations.size)
      holder.registerOcProblem(parameterList.lastChild!!,
          "Missing parameter${if (missingParameterDeclarations.size == 1) "" else "s"}: " +
              missingParameterDeclarations.joinToString { "'$it'" } + ".",
          ProblemHighlightType.GENERIC_ERROR,
          quickFix(
              "Insert missing parameters") { _, descriptor ->
            descriptor.insertAtHighlighted(
                (if (actualParameterDeclarations.isEmpty()) "" else ", ") + missingParameterDeclarations.joinToString()
            )
          })
    } else if (actualParameterDeclarations.size > expectedParameterDeclarations.size) {
      // Every extra parameter gets its own problem, but each fix deletes the whole extra range, so
      // applying any one of them removes all of them.
      val unexpectedParameterDeclarations = actualParameterDeclarations
          .subList(
              expectedParameterDeclarations.size,
              actualParameterDeclarations.size)
      for (unexpectedParameterDeclaration in unexpectedParameterDeclarations) {
        holder.registerOcProblem(
            unexpectedParameterDeclaration,
            "Unexpected parameter declaration.",
            ProblemHighlightType.GENERIC_ERROR,
            quickFix(
                "Remove extra parameters",
                "Remove extra parameter${if (unexpectedParameterDeclarations.size == 1) "" else "s"}"
            ) { _, _ ->
              ApplicationManager.getApplication().runWriteAction(Runnable {
                for (parameter in unexpectedParameterDeclarations) {
                  OCChangeUtil.delete(parameter)
                }
              })
              true
            })
      }
    }
  }
}
