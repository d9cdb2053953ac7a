/*
 * Puts a run gutter marker on leaf tokens whose direct parent is a deployable Blueprint module
 * definition. The marker offers the standard executor actions and a tooltip naming the module.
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

class AndroidBpDeployRunLineMarkerContributor : RunLineMarkerContributor() {
    override fun getInfo(element: PsiElement): Info? {
        return when (element) {
            is LeafElement -> {
                // The parent cast limits markers to tokens directly inside the module definition;
                // deeper tokens get no marker.
                val moduleDef = element.parent as? BlueprintModuleDef ?: return null
                if (AndroidBpContext.isDeployable(moduleDef))
                    // The tooltip is computed when requested, from the module name, which may be
                    // null for an unnamed module.
                    Info(AllIcons.RunConfigurations.TestState.Run, ExecutorAction.getActions()) { _ ->
                        AndroidBundle.message(
                            "android.run.configuration.run", moduleDef.nameValue
                        )
                    } else null
            }

            else -> null
        }
    }
}
