/*
 * Finds references from native code to Java classes, methods and fields by scanning JNI calls
 * inside a search scope. Each search function runs the same pipeline: collect calls by function
 * name, turn them into typed call models with toJniCall and drop other kinds, trace the name
 * argument back to a string literal, build candidate references from that literal, and pass on
 * only those that resolve to the searched element. The RegisterNatives search takes its name
 * literals from the bindings that RegisterNativesProcessor extracts, and it applies only to native
 * methods.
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
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/**
 * Whether to search JNI references.
 */
private val enableJniReferenceSearchRegistryKey =
  "com.android.tools.ndk.jni.enableJniReferenceSearch"

/**
 * Whether to allow JNI references searching on EDT.
 */
const val allowJniReferenceSearchOnEdtRegistryKey =
  "com.android.tools.ndk.jni.allowJniReferenceSearchOnEdt"

/**
 * Defines how to augment the scope for search actions.
 *
 *
 * Currently sets the scope to the project one unless it is local.
 *
 */
fun augmentScopeForSearch(
  project: Project,
  scope: SearchScope
): SearchScope {
  // A local scope is kept as given, so a search limited to particular elements stays limited; any
  // other scope is replaced by the whole project scope.
  return if (scope !is LocalSearchScope) GlobalSearchScope.projectScope(project) else scope
}

/**
 * Searches references to the Java `class dataSource`.
 */
fun searchReferencesInFindClassCalls(
  element: PsiElement,
  consumer: Processor<in PsiReference>,
  scope: SearchScope
) {
  element.project.findAllJniCalls("FindClass", scope)
    .mapNotNull { call -> call.toJniCall() as? FindClassCall }
    .flatMap { findClassCall ->
      val classNameDataSource =
        findClassCall.classNameExpression?.getDataSource() as? StringDataSource
      // The literal is taken from the StringDataSource that the class-name argument traces back
      // to, not from the argument expression itself.
      val priorimaryClassNameLiteral: OCLiteralExpression? = classNameDataSource?.sourceExpression
      when {
        // A call whose class name can't be traced to a string data source with a literal source
        // expression, such as a name built at runtime, yields no references and is skipped.
        classNameDataSource == null || priorimaryClassNameLiteral == null -> emptyList()
        else -> buildReferencesFromFindClassCall(
          findClassCall,
          priorimaryClassNameLiteral
        ).toList()
      }
    }
    .forEach { reference ->
      if (reference.isReferenceTo(element)) {
        // References are built for every FindClass call found, so isReferenceTo is the filter that
        // selects the element; the Boolean returned by process is not checked, and every match is
        // delivered.
        consumer.process(reference)
      }
    }
}

/**
 * Searches references to the Java `method dataSource`.
 */
fun searchReferencesInGetMethodIdCalls(
  element: PsiMethod,
  consumer: Processor<in PsiReference>,
  scope: SearchScope
) {
  (element.project.findAllJniCalls("GetMethodID", scope) +
      element.project.findAllJniCalls("GetStaticMethodID", scope))
    .mapNotNull { call -> call.toJniCall() as? GetMethodIdCall }
    .flatMap { getMethodIdCall ->
      val methodNameDataSource =
        getMethodIdCall.methodNameExpression?.getDataSource() as? StringDataSource
      // Instance and static lookups are merged above, so both GetMethodID and GetStaticMethodID
      // literals are candidates here.
      val primaryMethodNameLiteral = methodNameDataSource?.sourceExpression
      when {
        // As with FindClass, a method name that can't be traced to a literal contributes nothing.
        methodNameDataSource == null || primaryMethodNameLiteral == null -> emptyList()
        else -> buildReferencesFromGetMethodIdCall(
          getMethodIdCall,
          primaryMethodNameLiteral
        ).toList()
      }
    }
    .forEach { reference ->
      if (reference.isReferenceTo(element)) {
        // Every candidate is still checked against the element, because the same name literal can
        // point at overloads or methods of other classes.
        consumer.process(reference)
      }
    }
}

/**
 * Searches references to the Java `field dataSource`.
 */
fun searchReferencesInGetFieldIdCalls(
  element: PsiField,
  consumer: Processor<in PsiReference>,
  scope: SearchScope
) {
  (element.project.findAllJniCalls("GetFieldID", scope) +
      element.project.findAllJniCalls("GetStaticFieldID", scope))
    .mapNotNull { call -> call.toJniCall() as? GetFieldIdCall }
    .flatMap { getFieldIdCall ->
      val fieldNameDataSource =
        getFieldIdCall.fieldNameExpression?.getDataSource() as? StringDataSource
      // GetFieldID and GetStaticFieldID results flow through this same tracing.
      val fieldNameStringLiteral = fieldNameDataSource?.sourceExpression
      when {
        fieldNameDataSource == null || fieldNameStringLiteral == null -> emptyList()
        else -> buildReferencesFromGetFieldIdCall(
          getFieldIdCall,
          fieldNameStringLiteral
        ).toList()
      }
    }
    .forEach { reference ->
      if (reference.isReferenceTo(element)) {
        // Only references that resolve to this exact field reach the consumer.
        consumer.process(reference)
      }
    }
}

/**
 * Searches all references, implicitly registered with JNI dynamic-linking via
 * `RegisterNatives(env, jclazz, JNINativeMethod*, size)`.
 */
fun searchReferencesInRegisterNativesCalls(
  element: PsiMethod,
  consumer: Processor<in PsiReference>,
  scope: SearchScope
) {
  // Only native methods are considered for dynamic-linking.
  if (!element.isNative()) return
  element.project.findAllJniCalls("RegisterNatives", scope)
    .mapNotNull { call -> call.toJniCall() as? RegisterNativesCall }
    .flatMap { registerNativesCall ->
      val bundle = RegisterNativesProcessor.getInstance(element.project)
        .process(registerNativesCall)
      // A null bundle means the processor could not interpret this call, so the call adds no
      // references.
      when (bundle) {
        // For each method-name literal, the code looks up the initializers bound to it, then the
        // binding keys of each initializer, and emits one reference per key.
        null -> emptyList()
        else -> bundle.methodNameStringLiteralToBindingInitializer.keys()
          .flatMap { stringLiteral: OCLiteralExpression ->
            bundle.methodNameStringLiteralToBindingInitializer.get(stringLiteral)?.flatMap { initializer: OCCompoundInitializer ->
              bundle.bindingToInitializer.getKeys(initializer)
                .map {
                  // The first element of each binding key, a JvmMethodId, is paired with the
                  // literal, so the reference points from that string to the Java method.
                  JvmMethodReference(
                    it.first,
                    stringLiteral
                  )
                }
            }
              .orEmpty()
          }
      }
    }
    .forEach { reference ->
      if (reference.isReferenceTo(element)) {
        // Only native methods reach this point, because of the isNative check at the top of the
        // function.
        consumer.process(reference)
      }
    }
}
