/*
 * Extends the platform rename processor so that renaming a Java or Kotlin method, a class or a
 * Kotlin file in an NDK project also renames the C/C++ JNI functions that link to it by name.
 * prepareRenaming picks a path by element kind. Method renames replace the method part of the
 * native id, while class and file renames swap the class-name prefix. Every path ends in
 * collectElements, which works out the new native function name and writes the declarators to
 * rename into the shared elementsToRename map.
 */
package com.android.tools.ndk.refactor

import com.android.tools.ndk.NdkHelper
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.android.tools.ndk.jni.utils.findAllNativeMethods
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.jvmClass
import com.android.tools.ndk.jni.utils.overriddenJvmName
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.util.capitalizeDecapitalize.capitalizeAsciiOnly

/**
 * Processor that renames the C/C++ JNI functions implementing native methods together with their
 * JVM counterparts: Java and Kotlin methods, classes and Kotlin files.
 */
class JniRenameProcessor : RenamePsiElementProcessor() {

  /**
   * Accepts exactly the element kinds that prepareRenaming branches on, so no accepted element
   * reaches it without a matching case.
   */
  override fun canProcessElement(element: PsiElement) =
      NdkHelper.isNdkProject(element.project) &&
          (element is PsiMethod ||
              element is KtFunction ||
              element is PsiClass ||
              element is KtClassOrObject ||
              element is KtFile)

  override fun prepareRenaming(
      element: PsiElement,
      newName: String,
      elementsToRename: MutableMap<PsiElement, String>
  ) {
    val jniMethodResolver = JniMethodResolver.getInstance(element.project)
    when (element) {
      is KtFunction -> {
        // When the JVM name is overridden, the JNI-visible name does not follow the Kotlin name,
        // so no native function is collected.
        if (element.overriddenJvmName == null) {
          collectElementsRelatedToMethod(elementsToRename, jniMethodResolver, element, newName)
        }
      }
      is PsiMethod -> {
        collectElementsRelatedToMethod(elementsToRename, jniMethodResolver, element, newName)
      }
      is KtClassOrObject -> {
        // If no JVM class name can be derived, nothing is collected, and the file check further
        // down is skipped as well.
        val oldClassName = element.jvmClass ?: return
        val newClassName = oldClassName.withLastClassNameAs(newName)
        // The prefix filter also takes in native functions of nested classes, whose class names
        // start with the renamed one; replacePrefix later rewrites only that leading part.
        element.findAllNativeFunctions { it.containingJvmClass?.hasPrefix(oldClassName) ?: false }
            .forEach {
              collectElementsForClassRenaming(
                  elementsToRename, jniMethodResolver, oldClassName, newClassName, it)
            }

        val file = element.parent as? KtFile ?: return
        // A top-level class whose name matches its file also renames the file facade; for example,
        // class Foo in Foo.kt renamed to Bar is handled as renaming the file to Bar.kt.
        if (file.name.removeSuffix(".kt") == element.name) {
          renameFile(file, "$newName.kt", elementsToRename, jniMethodResolver)
        }
      }
      is KtFile -> {
        renameFile(element, newName, elementsToRename, jniMethodResolver)
      }
      is PsiClass -> {
        val oldClassName = FullyQualifiedClassName.fromJavaClass(element) ?: return
        val newClassName = oldClassName.withLastClassNameAs(newName)
        element.findAllNativeMethods().forEach {
          collectElementsForClassRenaming(
              elementsToRename, jniMethodResolver, oldClassName, newClassName, it)
        }
      }
    }
  }

  private fun renameFile(
      element: KtFile,
      newName: String,
      elementsToRename: MutableMap<PsiElement, String>,
      jniMethodResolver: JniMethodResolver
  ) {
    // A file with an overridden JVM name keeps its facade class name, so renaming the file changes
    // no native name.
    if (element.overriddenJvmName != null) return

    val oldClassName = element.jvmClass
    // For example, newName "utils.kt" is capitalised to "Utils.kt", loses its suffix to give
    // "Utils", and becomes the facade class "UtilsKt".
    val newClassName =
        oldClassName.withLastClassNameAs(newName.capitalizeAsciiOnly().removeSuffix(".kt") + "Kt")
    element.findAllNativeFunctions {
          it.containingJvmClass?.hasPrefix(oldClassName) ?: false
        }
        .forEach {
          collectElementsForClassRenaming(
              elementsToRename, jniMethodResolver, oldClassName, newClassName, it)
        }
  }

  private fun collectElementsForClassRenaming(
      elementsToRename: MutableMap<PsiElement, String>,
      jniMethodResolver: JniMethodResolver,
      oldClassName: FullyQualifiedClassName,
      newClassName: FullyQualifiedClassName,
      methodElement: PsiElement
  ) {
    // Elements with no method info, or whose info is not a JVM method, are skipped without error.
    MethodInfo.fromPsiElement(methodElement)
        ?.let { it as? JvmMethodInfo }
        ?.let { jvmMethodInfo ->
          collectElements(elementsToRename, jniMethodResolver, jvmMethodInfo) { oldNativeMethodId ->
            oldNativeMethodId.copy(
                className = oldNativeMethodId.className.replacePrefix(oldClassName, newClassName))
          }
        }
  }

  private fun collectElementsRelatedToMethod(
      elementsToRename: MutableMap<PsiElement, String>,
      jniMethodResolver: JniMethodResolver,
      element: PsiElement,
      newName: String
  ) {
    // Only the method name in the JNI id changes; the class name and argument types are kept as
    // derived from the element.
    MethodInfo.fromPsiElement(element)
        ?.let { it as? JvmMethodInfo }
        ?.let { jvmMethodInfo ->
          collectElements(elementsToRename, jniMethodResolver, jvmMethodInfo) { oldNativeMethodId ->
            oldNativeMethodId.copy(methodName = newName)
          }
        }
  }

  // The new native name is the short JNI name (without argument types) unless the JVM method is
  // overloaded or the short name already matches other native methods. In those cases the long
  // JNI name (with argument types) is used, and the conflicting native functions that use the
  // short name are renamed to their own long names so they stay linked.
  private fun collectElements(
      elementsToRename: MutableMap<PsiElement, String>,
      jniMethodResolver: JniMethodResolver,
      jvmMethodInfo: JvmMethodInfo,
      nativeMethodIdManipulator: (JniNativeMethodId) -> JniNativeMethodId
  ) {
    // Starting from the id with argument types lets both the long name and the short name below
    // come from the same renamed id.
    val newNativeMethodId =
        nativeMethodIdManipulator.invoke(jvmMethodInfo.toJniNativeMethodId(eraseArgs = false))
    val newNativeMethodIdWithoutArgs = newNativeMethodId.copy(argTypes = null)
    // A non-empty result means other JVM methods would already link to the short name, so using it
    // would be ambiguous.
    val matchedJvmMethodInfos =
        jniMethodResolver.resolveImplicitlyLinkedNativeMethod(newNativeMethodIdWithoutArgs)

    val newNativeFunctionName = when {
      jvmMethodInfo.isOverloadedNativeMethod() -> {
        collectConflictingMethodsDueToOverloading(
          elementsToRename, jniMethodResolver, matchedJvmMethodInfos)
        newNativeMethodId.functionName
      }
      matchedJvmMethodInfos.isEmpty() -> {
        newNativeMethodIdWithoutArgs.functionName
      }
      else -> {
        collectConflictingMethodsDueToOverloading(
          elementsToRename, jniMethodResolver, matchedJvmMethodInfos)
        newNativeMethodId.functionName
      }
    }
    // Rename the native functions implementing this JVM method.
    jniMethodResolver.resolveJavaOrKotlinMethod(jvmMethodInfo)
        .filter { it.nativeMethodId is JniNativeMethodId }
        .forEach { nativeMethodInfo ->
          val declarator = nativeMethodInfo.psiElement.declarator
          // Native functions without a declarator cannot be renamed through the map and are left
          // as they are.
          if (declarator != null) {
            // The map is keyed by declarator, so a later entry for the same function replaces any
            // name set earlier, for example by the conflict pass above.
            elementsToRename[declarator] = newNativeFunctionName
          }
        }
  }

  private fun collectConflictingMethodsDueToOverloading(
      elementsToRename: MutableMap<PsiElement, String>,
      jniMethodResolver: JniMethodResolver,
      conflictingJvmMethodInfos: List<JvmMethodInfo>
  ) {
    for (conflictingJvmMethodInfo in conflictingJvmMethodInfos) {
      // native method renaming
      jniMethodResolver
          .resolveJavaOrKotlinMethod(conflictingJvmMethodInfo)
          .filter { it.nativeMethodId is JniNativeMethodId }
          .forEach { conflictingNativeMethodId ->
            val platformId = conflictingNativeMethodId.nativeMethodId
            // Only functions linked by the short name are moved; ones already using a long name
            // stay linked without change.
            if (platformId is JniNativeMethodId && platformId.argTypes == null) {
              val declarator = conflictingNativeMethodId.psiElement.declarator
              if (declarator != null) {
                // Passing false keeps the argument types, giving this conflicting method's own
                // long JNI name.
                elementsToRename[declarator] =
                    conflictingJvmMethodInfo.toJniNativeMethodId(false).functionName
              }
            }
          }
    }
  }
}
