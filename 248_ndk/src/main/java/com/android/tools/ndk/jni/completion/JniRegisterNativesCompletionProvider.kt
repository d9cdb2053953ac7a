/*
 * Suggests entries for a method array passed to a JNI RegisterNatives call while the user types
 * inside one of that array's brace initializers. It walks up from the caret to the enclosing
 * initializer and its declarator, then finds the single RegisterNatives call that references that
 * declarator. It infers the Java class named by that call and offers each of its native methods
 * that does not already resolve. Elapsed time is reported as a performance event from a finally
 * block, so exits partway through are timed as well.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.narrowDown
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import java.time.Duration
import java.time.Instant

class JniRegisterNativesCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(
    parameters: CompletionParameters,
    context: ProcessingContext,
    result: CompletionResultSet
  ) {
    // Stop before doing any work when C/C++ support is off for the project.
    if (OCLanguageUtilsBase.isCppSupportDisabled(parameters.position.project)) {
      return
    }

    val project = parameters.position.project
    val reporter =
      JniUsageEventReporter(
        project,
        JniInspectionEvent.JniInspectionType.REGISTER_NATIVES_COMPLETION_EVENT
      )

    val start = Instant.now()
    try {
      // A null original position leaves nothing to complete; returning here still runs the finally
      // block.
      val position = parameters.originalPosition ?: return
      val methodInitializer =
        PsiTreeUtil.getParentOfType(position, OCCompoundInitializer::class.java, true) ?: return
      // The second element of the entry is taken as the signature literal, so {"foo", "(I)V", fn}
      // yields "(I)V"; it is null when absent or not a literal, and is handed to toLookupItem.
      val methodTypeLiteral =
        methodInitializer.initializerExpressions.getOrNull(1) as? OCLiteralExpression

      val methodArrayDeclarator =
        PsiTreeUtil.getParentOfType(methodInitializer, OCDeclarator::class.java, true) ?: return
      // Only exactly one distinct enclosing call is accepted; zero or several, or a call that
      // toJniCall does not map to RegisterNativesCall, ends completion with no items.
      val registerNativesCall =
        ReferencesSearch.search(
            methodArrayDeclarator,
            GlobalSearchScope.projectScope(methodArrayDeclarator.project)
              .narrowDown(methodArrayDeclarator.project, "RegisterNatives")
          )
          .asSequence()
          .mapNotNull {
            // Lets a cancelled completion stop between search results.
            ProgressManager.checkCanceled()
            PsiTreeUtil.getParentOfType(it.element, OCCallExpression::class.java, true)
          }
          .distinct()
          .singleOrNull()
          ?.toJniCall() as? RegisterNativesCall
          ?: return

      val inferencer = JniInfoInferencer.getInstance(methodArrayDeclarator.project)
      val resolvedPsi = inferencer.inferJvmClassType(registerNativesCall.classExpression)
      // If the class expression cannot be inferred or no PsiClass is found, nothing is offered.
      val psiClass = resolvedPsi?.let { inferencer.findPsiClass(it) } ?: return

      val resolver = JniMethodResolver.getInstance(methodArrayDeclarator.project)

      // Methods whose JvmMethodInfo cannot be built are skipped silently rather than stopping the
      // loop.
      psiClass.methods.asSequence().filter { it.isNative() && !it.isAlreadyLinked(resolver) }.forEach { method ->
        val lookupElement = JvmMethodInfo.fromJavaMethod(method)
          ?.toLookupItem(parameters, psiClass, methodTypeLiteral) { reporter.reportJniUsage() }
          ?: return@forEach
        result.addElement(lookupElement)
      }
    } finally {
      // Runs after any early return or exception, measuring from the start instant taken before
      // the try.
      if (random.nextInt(1) == 0) {
        val end = Instant.now()
        project.sendJniEvent(
          
          JniInspectionEvent.newBuilder()
            .setType(JniInspectionEvent.JniInspectionType.REGISTER_NATIVES_COMPLETION_EVENT)
            .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
            .setPerformanceEvent(
              JniInspectionEvent.PerformanceEvent.newBuilder()
                .setDelayMs(Duration.between(start, end).toMillis().toInt())
            )
        )
      }
    }
  }

  /**
   * A method counts as linked only when its JvmMethodInfo exists and the resolver returns a
   * non-empty result; a null JvmMethodInfo counts as unlinked.
   */
  private fun PsiMethod.isAlreadyLinked(resolver: JniMethodResolver): Boolean =
    JvmMethodInfo.fromJavaMethod(this)?.let { resolver.resolveJavaOrKotlinMethod(it) }?.isNotEmpty() == true
}
