/*
 * Shared base for run-configuration contexts built from one Blueprint module definition, which it
 * exposes as the source element. Its companion predicates classify the module by its type text.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.intellij.psi.PsiElement

abstract class AndroidBpContext<T : SoongRunConfigurationBase> : RunConfigurationContext<T> {
    abstract val moduleDef: BlueprintModuleDef

    override val sourceElement: PsiElement
        get() = moduleDef

    companion object {
        /**
         * Suffix match, so for example a type of cc_test or java_test_host counts as a test.
         */
        fun isTest(moduleDef: BlueprintModuleDef) =
            listOf("_test", "_test_host").any { moduleDef.moduleType.text.endsWith(it) }

        fun isHostTest(moduleDef: BlueprintModuleDef) : Boolean {
            // Throws IllegalArgumentException for non-test modules, so callers must check isTest
            // first.
            require(isTest(moduleDef))
            val moduleType = moduleDef.moduleType.text
            if (moduleType.endsWith("_test_host")) {
                return true
            }
            if (moduleType == "android_robolectric_test") {
                return true
            }
            if (moduleType == "android_ravenwood_test") {
                return true
            }
            // For other test types, a host run depends on host_supported being exactly true after
            // unquoting; a missing property gives false.
            val hostSupported = moduleDef.map.getValueExpr("host_supported")?.unquotedText == "true"
            return hostSupported
        }
        /**
         * Only an exact android_app type counts as deployable.
         */
        fun isDeployable(moduleDef: BlueprintModuleDef) =
            listOf("android_app").any { moduleDef.moduleType.text == it }
    }


}
