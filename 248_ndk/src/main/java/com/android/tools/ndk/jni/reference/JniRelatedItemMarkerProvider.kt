/*
 * Adds gutter markers that link JNI pairs in both directions: a native C/C++ function points to
 * its JVM declarations, and a JVM native method points to its native implementations. The batch
 * override screens the request, and the base class then calls the per-element override. That
 * override asks the project's JniMethodResolver for counterparts and builds one marker on the
 * method's name identifier. The marker carries an icon, a tooltip, click navigation and Go to
 * Related items.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.icons.AllIcons
import com.intellij.navigation.GotoRelatedItem
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import icons.CidrLangIcons
import org.jetbrains.kotlin.idea.KotlinIcons

class JniRelatedItemMarkerProvider : RelatedItemLineMarkerProvider() {
  override fun collectNavigationMarkers(
    elements: MutableList<out PsiElement>,
    result: MutableCollection<in RelatedItemLineMarkerInfo<*>>,
    forNavigation: Boolean,
  ) {
    // The project comes from the first element only, so one check covers the whole batch; an empty
    // batch or disabled C++ support yields no markers.
    if (elements.isEmpty() || OCLanguageUtilsBase.isCppSupportDisabled(elements.first().project)) {
      return
    }
    super.collectNavigationMarkers(elements, result, forNavigation)
  }

  override fun collectNavigationMarkers(
    element: PsiElement,
    result: MutableCollection<in RelatedItemLineMarkerInfo<*>>,
  ) {
    val jniMethodResolver = JniMethodResolver.getInstance(element.project)
    // Elements that are not recognised as a JNI method name give null and get no marker.
    val methodInfo = MethodInfo.fromIdentifier(element) ?: return

    when (methodInfo) {
      is NativeMethodInfo -> {
        // An empty resolution adds nothing, so unmatched functions show no icon.
        val jvmMethodInfos = jniMethodResolver.resolveNativeMethod(methodInfo)
        if (jvmMethodInfos.isNotEmpty()) {
          val markerInfo =
            RelatedItemLineMarkerInfo(
              methodInfo.nameIdentifier,
              methodInfo.nameIdentifier.textRange,
              when {
                // One Kotlin declaration is enough for the Kotlin icon, so a Java plus a Kotlin
                // declaration shows the Kotlin icon.
                jvmMethodInfos.any { it.isKotlin } -> KotlinIcons.FILE
                else -> AllIcons.FileTypes.Java
              },
              {
                """
              JNI declaration${if (jvmMethodInfos.size == 1) "" else "s"}:
              ${jvmMethodInfos.joinToString("\n") { "${it.description} ${getFileAndLine(it.psiElement)}" }}
              """
                  .trimIndent()
              },
              { mouseEvent, _ ->
                navigateToTargets(
                  jvmMethodInfos.map { it.psiElement },
                  methodInfo.nativeMethodId.functionName,
                  mouseEvent!!,
                )
              },
              GutterIconRenderer.Alignment.LEFT,
            ) {
              // The same targets feed Go to Related, independently of the click handler.
              jvmMethodInfos.map { GotoRelatedItem(it.psiElement) }
            }

          result.add(markerInfo)
        }
      }
      is JvmMethodInfo -> {
        // Only JVM methods marked native have a JNI implementation, so others are skipped before
        // resolving.
        if (!methodInfo.isNative) return
        val nativeMethodInfos = jniMethodResolver.resolveJavaOrKotlinMethod(methodInfo)
        if (nativeMethodInfos.isNotEmpty()) {
          val markerInfo =
            RelatedItemLineMarkerInfo(
              methodInfo.nameIdentifier,
              methodInfo.nameIdentifier.textRange,
              when {
                // Any C++ implementation selects the C++ icon; the C icon appears only when none
                // are C++.
                nativeMethodInfos.any { it.isCpp } -> CidrLangIcons.FileTypes.Cpp
                else -> CidrLangIcons.FileTypes.C
              },
              {
                """
              JNI implementation${if (nativeMethodInfos.size == 1) "" else "s"}:
              ${nativeMethodInfos.joinToString("\n") { "${it.psiElement.name!!} ${getFileAndLine(it.psiElement)}" }}
              """
                  .trimIndent()
              },
              { mouseEvent, _ ->
                navigateToTargets(
                  nativeMethodInfos.map { it.psiElement },
                  methodInfo.methodName,
                  mouseEvent!!,
                )
              },
              GutterIconRenderer.Alignment.LEFT,
            ) {
              nativeMethodInfos.map { GotoRelatedItem(it.psiElement) }
            }

          result.add(markerInfo)
        }
      }
    }
  }
}
