// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider: gutter markers
// that link an element to related ones (extension point com.intellij.codeInsight.lineMarkerProvider); the editor's
// gutter asks it for the markers of the file's elements.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

abstract class RelatedItemLineMarkerProvider {
  /** The markers of [elements], each element's from [collectNavigationMarkers] of it. */
  open fun collectNavigationMarkers(
    elements: MutableList<out PsiElement>,
    result: MutableCollection<in RelatedItemLineMarkerInfo<*>>,
    forNavigation: Boolean,
  ) {
    for (element in elements) collectNavigationMarkers(element, result)
  }

  protected open fun collectNavigationMarkers(element: PsiElement, result: MutableCollection<in RelatedItemLineMarkerInfo<*>>) {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RelatedItemLineMarkerProvider> = ExtensionPointName.create("com.intellij.codeInsight.lineMarkerProvider")
  }
}
