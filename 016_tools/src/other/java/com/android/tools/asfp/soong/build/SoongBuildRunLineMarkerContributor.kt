/*
 * Offers a gutter BuildTargetAction on Blueprint module definitions that have a name value, using
 * that name as the build target.
 */
package com.android.tools.asfp.soong.build

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getNameValue
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafElement

/**
 * Contributes a context menu action for building specific Soong module definitions.
 */
class SoongBuildRunLineMarkerContributor : RunLineMarkerContributor() {
    override fun getInfo(element: PsiElement): Info? {
        // Only leaf tokens whose direct parent is a module definition get a marker.
        if (element !is LeafElement) {
            return null
        }

        val def = element.parent as? BlueprintModuleDef ?: return null
        val moduleName = def.getNameValue() ?: return null
        val action = BuildTargetAction(moduleName)
        // Tooltip is the action name, e.g. Build "libfoo" for module libfoo.
        return Info(action.icon, arrayOf(action)) { action.name }
    }
}
