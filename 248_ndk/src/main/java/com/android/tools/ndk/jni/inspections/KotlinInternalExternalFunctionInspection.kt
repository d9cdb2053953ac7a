/*
 * Flags Kotlin functions that carry both the external and the internal modifiers. The problem is
 * reported on the internal keyword. Its quick fix moves the native declaration into a private
 * external function named with an Impl suffix, and turns the original into an expression-bodied
 * delegate that calls it. Functions lacking either modifier are skipped before any reporting or
 * timing. The finally block sends a performance event for a random sample of runs, whether or not
 * registration threw.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.namedFunctionVisitor
import java.time.Duration
import java.time.Instant

class KotlinInternalExternalFunctionInspection :
  JniInspectionTool(JniInspectionEvent.JniInspectionType.KOTLIN_INTERNAL_EXTERNAL_FUNCTION_INSPECTION_EVENT) {
  override fun buildVisitor(
    holder: ProblemsHolder,
    isOnTheFly: Boolean,
    session: LocalInspectionToolSession
  ): PsiElementVisitor {
    if (OCLanguageUtilsBase.isCppSupportDisabled(holder.project))
      return object : PsiElementVisitor() {}

    // Both modifiers are required; a function with only one of them returns right away.
    return namedFunctionVisitor { ktFunction ->
      if (!ktFunction.hasModifier(KtTokens.EXTERNAL_KEYWORD) ||
        !ktFunction.hasModifier(KtTokens.INTERNAL_KEYWORD)
      ) {
        return@namedFunctionVisitor
      }

      val project = ktFunction.project
      val reporter = JniUsageEventReporter(project, inspectionType)
      val startTime = Instant.now()
      try {
        reporter.run {
          // These non-null assertions rely on the hasModifier(INTERNAL_KEYWORD) check above.
          val internalModifier = ktFunction.modifierList!!.getModifier(KtTokens.INTERNAL_KEYWORD)!!

          holder.registerProblem(
            internalModifier,
            """
              An external function should not be marked internal.
              
              Kotlin compiler mangles the name of an internal function with the build variant, which could cause UnsatisfiedLinkError at runtime depending on the build variant. 
              
              Please use a private external function instead and delegate this internal function to it.
              """.trimIndent(),
            ProblemHighlightType.GENERIC_ERROR,
            quickFix(
              "Replace internal external function with private delegate",
              "Create private ${ktFunction.name}Impl() and delegate to it"
            ) { project, _ ->
              val ktPsiFactory = KtPsiFactory(project)

              // The copy is built from the function's full text, so it keeps the parameters,
              // return type and the external modifier; only visibility and name change.
              val privateFunction = ktPsiFactory.createFunction(ktFunction.text)
              privateFunction.removeModifier(KtTokens.INTERNAL_KEYWORD)
              privateFunction.addModifier(KtTokens.PRIVATE_KEYWORD)
              privateFunction.setName("${ktFunction.name}Impl")

              // The private copy is inserted as the next sibling of the original in its parent.
              ktFunction.parent.addAfter(privateFunction, ktFunction)

              ktFunction.removeModifier(KtTokens.EXTERNAL_KEYWORD)

              // Any existing body is dropped so that the delegating expression body can replace
              // it.
              ktFunction.bodyExpression?.delete()

              // Anchor for the new "=": an existing equals token, else the return type, else the
              // parameter list. If all three are null the fix reports failure by returning false.
              val fnEnd =
                ktFunction.equalsToken ?: ktFunction.typeReference
                ?: ktFunction.valueParameterList ?: return@quickFix false

              ktFunction.addAfter(ktPsiFactory.createEQ(), fnEnd)
              // Arguments are the parameter names in declaration order; fun foo(a: Int, b: Int)
              // becomes fun foo(a: Int, b: Int) = fooImpl(a, b). The equalsToken!! relies on the
              // createEQ insertion just above.
              ktFunction.addAfter(
                ktPsiFactory.createExpression(
                  "${ktFunction.name}Impl(${ktFunction.valueParameters.map { vp -> vp.name }.joinToString(", ")})"
                ),
                ktFunction.equalsToken!!
              )
              true
            }
          )
        }
      } finally {
        // Timing is reported for about one run in a hundred.
        if (random.nextInt(100) == 0) {
          // Measured from before registration, so the delay covers the problem and quick-fix
          // setup, and it is truncated to whole milliseconds as an Int.
          val endTime = Instant.now()
          project.sendJniEvent(
            JniInspectionEvent.newBuilder()
              .setType(inspectionType)
              .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
              .setPerformanceEvent(
                JniInspectionEvent.PerformanceEvent.newBuilder()
                  .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
              )
          )
        }
      }
    }
  }
}
