// Stand-in for the IntelliJ Platform's com.intellij.execution.lineMarker.RunLineMarkerContributor: gives an element of
// a file a run marker in the editor's gutter (extension point com.intellij.runLineMarkerContributor, by language).
package com.intellij.execution.lineMarker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
  /** The marker of [element]: its icon, the actions its click offers and its tooltip; null for none. */
  abstract fun getInfo(element: PsiElement): Info?

  class Info(val icon: Icon?, val actions: Array<AnAction>, val tooltipProvider: ((PsiElement) -> String?)?)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RunLineMarkerContributor> = ExtensionPointName.create("com.intellij.runLineMarkerContributor")
  }
}
