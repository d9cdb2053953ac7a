// Stand-in for the IntelliJ Platform's com.intellij.execution.lineMarker.RunLineMarkerContributor (extension
// `runLineMarkerContributor`): the run gutter icon of an element and the actions it offers (the editor's gutter shows it).
package com.intellij.execution.lineMarker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
  /** The icon, the actions and the tooltip of the element's marker. */
  class Info(val icon: Icon?, val actions: Array<AnAction>, val tooltipProvider: ((PsiElement) -> String?)?)

  abstract fun getInfo(element: PsiElement): Info?

  companion object {
    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<RunLineMarkerContributor> =
      com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.runLineMarkerContributor")
  }
}
