/*
 * Creates and recognizes Soong test run configurations that run a whole test module. Setup fills
 * in the module name, clears the class and method filters and chooses device or host from the
 * module definition. Matching accepts only configurations for this module with no class or method
 * filter. The companion climbs from a PSI element to the enclosing module definition and returns a
 * context only for test module types.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.nameValue
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.intellij.psi.PsiElement

class AndroidBpTestContext(override val moduleDef: BlueprintModuleDef) :
    AndroidBpContext<SoongTestRunConfiguration>() {
    private val moduleName = moduleDef.nameValue
    override fun setupRunConfiguration(config: SoongTestRunConfiguration): Boolean {
        moduleName ?: return false
        config.moduleName = moduleName
        config.className = null
        config.methodName = null
        // isHostTest requires isTest to hold, which the factory ensures by only building contexts
        // for test modules.
        config.isDeviceTest = !isHostTest(moduleDef)
        config.setGeneratedName()
        return true
    }

    /**
     * Null and empty filters count alike, so configurations narrowed to a class or method are not
     * claimed here.
     */
    override fun matchesRunConfiguration(config: SoongTestRunConfiguration) =
        moduleName == config.moduleName && config.className.isNullOrEmpty() && config.methodName.isNullOrEmpty()


    companion object {
        fun createAndroidBpTestContext(psiElement: PsiElement): AndroidBpTestContext? {
            val moduleDef =
                psiElement.findUpNotNull { it as? BlueprintModuleDef }
                    ?: return null
            return if (isTest(moduleDef)) {
                AndroidBpTestContext(moduleDef)
            } else {
                null
            }
        }
    }
}
