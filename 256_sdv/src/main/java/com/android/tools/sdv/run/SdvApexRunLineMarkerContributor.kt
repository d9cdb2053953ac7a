/*
 * Adds a run gutter icon to Blueprint apex module definitions. Only leaf tokens whose direct
 * parent is the module definition qualify, so tokens nested inside its properties get no marker.
 * Modules with a type other than "apex", or with no name value, are skipped.
 */
package com.android.tools.sdv.run

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafElement
import org.jetbrains.android.util.AndroidBundle

class SdvApexRunLineMarkerContributor : RunLineMarkerContributor() {

  override fun getInfo(element: PsiElement): Info? {
    if (element !is LeafElement) return null
    val def = element.parent as? BlueprintModuleDef ?: return null

    if (def.moduleType.text != "apex") return null
    val name = def.nameValue ?: return null

    return Info(
      AllIcons.RunConfigurations.TestState.Run,
      ExecutorAction.getActions(),
    ) {
      // The tooltip is built lazily and shows the module's name value.
      AndroidBundle.message("android.run.configuration.run", name)
    }
  }
}
