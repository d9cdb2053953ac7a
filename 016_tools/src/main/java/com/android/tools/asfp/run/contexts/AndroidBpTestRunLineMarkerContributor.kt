/*
 * Gutter marker contributor for test modules. A leaf token directly under a Blueprint module
 * definition whose type ends in a test suffix gets a run icon, the executor actions and a tooltip
 * naming the module.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafElement
import org.jetbrains.android.util.AndroidBundle

class AndroidBpTestRunLineMarkerContributor : RunLineMarkerContributor() {
    override fun getInfo(element: PsiElement): Info? {
        if (element !is LeafElement) return null
        // Tokens nested deeper than the module definition's direct children fall through to null.
        val moduleDef = element.parent as? BlueprintModuleDef ?: return null
        return if (AndroidBpContext.isTest(moduleDef))
            Info(AllIcons.RunConfigurations.TestState.Run, ExecutorAction.getActions()) { _ ->
                AndroidBundle.message(
                    "android.run.configuration.run", moduleDef.nameValue
                )
            } else null
    }
}
