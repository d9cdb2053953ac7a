/*
 * Adds a gutter build action beside Soong module definitions that carry a name.
 */
package com.android.tools.asfp.soong.build

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafElement

/**
 * Returns a [RunLineMarkerContributor.Info] with a build action for named module definitions in
 * Soong sources.
 */
class SoongBuildRunLineMarkerContributor : RunLineMarkerContributor() {
    override fun getInfo(element: PsiElement): Info? {
        // Only leaf tokens are considered; composite PSI elements are skipped.
        if (element !is LeafElement) return null
        val parent = element.parent
        if (parent !is BlueprintModuleDef) return null
        // Modules without a name value get no marker.
        val target = parent.nameValue ?: return null
        val action = BuildTargetAction(target)
        // Tooltip is the action name, e.g. Build "libfoo".
        return Info(action.icon, arrayOf(action)) { action.name }
    }
}
