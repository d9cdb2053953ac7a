/*
 * Finds JNI usages of a Java class, method or field by scanning native calls in a search scope.
 * Each search function collects call expressions by JNI function name and converts them with
 * toJniCall. It then rebuilds the same references JvmClassReferenceProvider would create for their
 * string literals. Only references whose isReferenceTo accepts the searched element reach the
 * consumer. Method search also covers RegisterNatives tables, which are resolved through
 * RegisterNativesProcessor.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.GetFieldIdCall
import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.RegisterNativesProcessor
import com.android.tools.ndk.jni.utils.StringDataSource
import com.android.tools.ndk.jni.utils.findAllJniCalls
import com.android.tools.ndk.jni.utils.getDataSource
import com.android.tools.ndk.jni.utils.isNative
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor

private const val enableJniReferenceSearchRegistryKey = "com.android.tools.ndk.jni.enableJniReferenceSearch"
const val allowJniReferenceSearchOnEdtRegistryKey = "com.android.tools.ndk.jni.allowJniReferenceSearchOnEdt"

/**
 * Given a search scope, return another search scope that is either equal to or a superset of the given search scope.
 * Local scopes are kept as they are; any other scope is widened to the whole project.
 */
internal fun augmentScopeForSearch(project: Project, scope: SearchScope): SearchScope =
  if (scope is LocalSearchScope) scope else GlobalSearchScope.projectScope(project)

/**
 * Searches FindClass calls in the scope for class-name literals that resolve to element.
 */
internal fun searchReferencesInFindClassCalls(element: PsiElement, consumer: Processor<in PsiReference>, scope: SearchScope) {
  val findClassCallExpressions = findAllJniCalls(element.project, "FindClass", scope)
  val findClassCalls = findClassCallExpressions.mapNotNull { it.toJniCall() as? FindClassCall }

  val references = findClassCalls.flatMap { findClassCall ->
    val classNameStringLiteral = (findClassCall.classNameExpression?.getDataSource() as? StringDataSource)?.sourceExpression ?: return@flatMap listOf()

    buildReferencesFromFindClassCall(findClassCall, classNameStringLiteral).toList()
  }

  // All references are built before any reach the consumer. The consumer's return value is
  // ignored, so every matching reference is offered.
  for (reference in references) {
    if (reference.isReferenceTo(element)) {
      consumer.process(reference)
    }
  }
}

internal fun searchReferencesInGetMethodIdCalls(element: PsiMethod, consumer: Processor<in PsiReference>, scope: SearchScope) {
  // Instance and static lookups are searched together: GetMethodID and GetStaticMethodID call
  // sites in scope are concatenated before conversion.
  val getMethodIdCallExpressions =
    findAllJniCalls(element.project, "GetMethodID", scope) +
    findAllJniCalls(element.project, "GetStaticMethodID", scope)
  val getMethodIdCalls = getMethodIdCallExpressions.mapNotNull { it.toJniCall() as? GetMethodIdCall }

  val references = getMethodIdCalls.flatMap { getMethodIdCall ->
    val methodNameStringLiteral =
      (getMethodIdCall.methodNameExpression?.getDataSource() as? StringDataSource)?.sourceExpression ?: return@flatMap listOf()

    buildReferencesFromGetMethodIdCall(getMethodIdCall, methodNameStringLiteral).toList()
  }

  for (reference in references) {
    if (reference.isReferenceTo(element)) {
      consumer.process(reference)
    }
  }
}

internal fun searchReferencesInGetFieldIdCalls(element: PsiField, consumer: Processor<in PsiReference>, scope: SearchScope) {
  // Field IDs are matched in both GetFieldID and GetStaticFieldID call sites.
  val getFieldIdCallExpressions =
    findAllJniCalls(element.project, "GetFieldID", scope) +
    findAllJniCalls(element.project, "GetStaticFieldID", scope)
  val getFieldIdCalls = getFieldIdCallExpressions.mapNotNull { it.toJniCall() as? GetFieldIdCall }

  val references = getFieldIdCalls.flatMap { getFieldIdCall ->
    val methodNameStringLiteral =
      (getFieldIdCall.fieldNameExpression?.getDataSource() as? StringDataSource)?.sourceExpression ?: return@flatMap listOf()

    buildReferencesFromGetFieldIdCall(getFieldIdCall, methodNameStringLiteral).toList()
  }

  for (reference in references) {
    if (reference.isReferenceTo(element)) {
      consumer.process(reference)
    }
  }
}

internal fun searchReferencesInRegisterNativesCalls(element: PsiMethod, consumer: Processor<in PsiReference>, scope: SearchScope) {
  // Methods for which isNative does not hold return here without scanning any RegisterNatives
  // calls.
  if (!element.isNative()) return

  val registerNativesCallExpressions =
    findAllJniCalls(element.project, "RegisterNatives", scope)
  val registerNativesCalls = registerNativesCallExpressions.mapNotNull { it.toJniCall() as? RegisterNativesCall }

  val references = registerNativesCalls.flatMap { registerNativesCall ->
    val processedNativeMethodRegistrations =
      RegisterNativesProcessor.getInstance(element.project).process(registerNativesCall) ?: return@flatMap listOf()

    // Each method-name literal in the table is expanded through its binding initializers to every
    // binding key. This produces one JvmMethodReference per JVM method paired with that literal.
    processedNativeMethodRegistrations.methodNameStringLiteralToBindingInitializer.keys().flatMap { methodNameStringLiteral ->
      processedNativeMethodRegistrations.methodNameStringLiteralToBindingInitializer.get(methodNameStringLiteral)?.flatMap { binding ->
        processedNativeMethodRegistrations.bindingToInitializer.getKeys(binding).map { (jvmMethodId, _) ->
          JvmMethodReference(jvmMethodId, methodNameStringLiteral)
        }
      } ?: listOf()
    }
  }

  // As in the other searches, filtering happens only after every registration table in scope has
  // been expanded.
  for (reference in references) {
    if (reference.isReferenceTo(element)) {
      consumer.process(reference)
    }
  }
}
